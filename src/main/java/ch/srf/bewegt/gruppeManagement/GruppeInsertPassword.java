/*
 * Asks for a group's four-character PIN before joining, with the group id and name taken from the
 * launching intent. When the entry has exactly four characters, ConnectionController.joinGruppe
 * receives this activity, the id as a decimal string, the entry and the name. A wrong length shows
 * a short toast and keeps the screen open; onTaskCompleted closes it.
 */
package ch.srf.bewegt.gruppeManagement;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.srf.bewegt.R;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.listeners.AdapterKantoneListener;

public class GruppeInsertPassword extends Activity implements AdapterKantoneListener {

	private EditText passwordEdittext;
	private long groupId;
	private String secret;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.group_passwordrequired);

		// A missing groupId extra yields 0, which is then sent as "0".
		groupId = getIntent().getLongExtra("groupId", 0);
		secret = getIntent().getStringExtra("secret");

		Typeface tfRegular = FontHelper.setTypeface(this, FontHelper.FONT_REGULAR);

		TextView textViewTitleGruppe = (TextView) findViewById(R.id.gruppepass_title);
		textViewTitleGruppe.setTypeface(tfRegular);
		
		TextView textViewPinGruppe = (TextView) findViewById(R.id.gruppepass_pin);
		textViewPinGruppe.setTypeface(tfRegular);
		
		passwordEdittext = (EditText) findViewById(R.id.password);
		
		
		Button buttonOK = (Button) findViewById(R.id.joingruppe_ok);
		buttonOK.setTypeface(tfRegular);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validatePassword()) {
					ConnectionController.joinGruppe(GruppeInsertPassword.this,
							"" + groupId,
							passwordEdittext.getText().toString(), getIntent()
									.getStringExtra("name"));
				} else {
					Toast.makeText(GruppeInsertPassword.this, getString(R.string.password_invalid), Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button buttonCancel = (Button) findViewById(R.id.joingruppe_cancel);
		buttonCancel.setTypeface(tfRegular);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private boolean validatePassword() {
		// Only the character count of the current text is checked, not its content.
		return passwordEdittext.length() == 4;
	}
	

	@Override
	public void onShowError(String message) {
	}

	@Override
	public void onTaskCompleted() {
		finish();
	}
}

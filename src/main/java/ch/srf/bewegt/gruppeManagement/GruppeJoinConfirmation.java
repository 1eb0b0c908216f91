/*
 * Confirmation step before joining a group; it shows the name wrapped in << >> and the info text
 * from the intent. OK branches on the secret extra. A non-empty secret hands off to
 * GruppeInsertPassword with the group id and name and closes this screen. An empty secret joins at
 * once through ConnectionController.joinGruppe with an empty password; onTaskCompleted then closes
 * the screen.
 */
package ch.srf.bewegt.gruppeManagement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.listeners.AdapterKantoneListener;

public class GruppeJoinConfirmation extends Activity implements AdapterKantoneListener {

	private long groupId;
	private String secret;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.group_join_confirmation);

		groupId = getIntent().getLongExtra("groupId", 0);
		secret = getIntent().getStringExtra("secret");

		Typeface tfRegular = FontHelper.setTypeface(this, FontHelper.FONT_REGULAR);

		TextView textViewNameGruppe = (TextView) findViewById(R.id.joingruppe_name);
		textViewNameGruppe.setText("<< " + getIntent().getStringExtra("name")
				+ " >>");
		textViewNameGruppe.setTypeface(tfRegular);
		
		TextView textViewDescGruppe = (TextView) findViewById(R.id.joingruppe_desc);
		textViewDescGruppe.setText(getIntent().getStringExtra("info"));
		textViewDescGruppe.setTypeface(tfRegular);

		Button buttonOK = (Button) findViewById(R.id.joingruppe_ok);
		buttonOK.setTypeface(tfRegular);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing secret extra is null, which also differs from "", so it too leads to
				// the password screen.
				if (!"".equals(secret)) {
					Intent i = new Intent(GruppeJoinConfirmation.this,
							GruppeInsertPassword.class);
					// Only the id and name are passed on; the password screen reads nothing else
					// for joining.
					i.putExtra("groupId", getIntent().getLongExtra("groupId", 0));
					i.putExtra("name", getIntent().getStringExtra("name"));
					startActivity(i);
					// Finishing here removes this screen, so leaving the password screen goes back
					// past it.
					finish();
				} else {
					ConnectionController.joinGruppe(GruppeJoinConfirmation.this, ""+groupId, "", getIntent()
									.getStringExtra("name"));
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

	@Override
	public void onShowError(String message) {
	}

	@Override
	public void onTaskCompleted() {
		finish();
	}
}

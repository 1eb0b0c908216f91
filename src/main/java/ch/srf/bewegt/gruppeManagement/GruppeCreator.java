/*
 * Form for creating a group with a name, optional info and an optional four-character password
 * that can be typed only while the checkbox is ticked. On OK, validateControls checks the inputs.
 * If they pass, they go to ConnectionController.createGruppe together with this activity;
 * otherwise the group-create error is shown. The activity implements AdapterKantoneListener:
 * onTaskCompleted closes the form and onShowError does nothing.
 */
package ch.srf.bewegt.gruppeManagement;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.helpers.ErrorMessager;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.listeners.AdapterKantoneListener;

public class GruppeCreator extends Activity implements AdapterKantoneListener {

	private EditText editTextGruppeName;
	private EditText editTextGruppeInfo;
	private EditText editTextGruppePassword;

	private CheckBox checkBoxPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.group_creator);

		Typeface tfRegular = FontHelper.setTypeface(this, FontHelper.FONT_REGULAR);

		TextView textViewDescGruppe = (TextView) findViewById(R.id.creategruppe_title);
		textViewDescGruppe.setTypeface(tfRegular);

		editTextGruppeName = (EditText) findViewById(R.id.creategruppe_name);
		editTextGruppeName.setTypeface(tfRegular);

		editTextGruppeInfo = (EditText) findViewById(R.id.creategruppe_info);
		editTextGruppeInfo.setTypeface(tfRegular);

		editTextGruppePassword = (EditText) findViewById(R.id.creategruppe_password);
		editTextGruppePassword.setTypeface(tfRegular);
		// Starts disabled to match the unticked checkbox; the checkbox listener is the only code
		// that enables it.
		editTextGruppePassword.setEnabled(false);

		checkBoxPassword = (CheckBox) findViewById(R.id.creategruppe_check);
		checkBoxPassword.setTypeface(tfRegular);
		checkBoxPassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						editTextGruppePassword.setEnabled(isChecked);
						// Unticking clears the field, so a password typed earlier is not sent when
						// the box is off.
						if (!isChecked) {
							editTextGruppePassword.setText("");
						}
					}
				});

		TextView textViewGruppeFooter = (TextView) findViewById(R.id.creategruppe_footer);
		textViewGruppeFooter.setTypeface(tfRegular);

		Button buttonOK = (Button) findViewById(R.id.creategruppe_ok);
		buttonOK.setTypeface(tfRegular);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed for both validation and sending, while the password is sent
				// untrimmed. Whether the password field is enabled decides if its length rule
				// applies.
				if (validateControls(editTextGruppeName.getText().toString().trim(),
						editTextGruppePassword.isEnabled(), editTextGruppePassword.getText().toString())){
					ConnectionController.createGruppe(GruppeCreator.this, editTextGruppeName.getText().toString().trim(),
							editTextGruppeInfo.getText().toString().trim(), editTextGruppePassword.getText().toString());
				} else {
					ErrorMessager.getMessagerInstance(GruppeCreator.this).showGroupCreateErrorMessage();
				}
			}
		});

		Button buttonCancel = (Button) findViewById(R.id.creategruppe_cancel);
		buttonCancel.setTypeface(tfRegular);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * The name must have at least 3 characters after trimming, so "AB" fails and "ABC" passes.
	 * With the password enabled it must be exactly 4 characters, so 3 or 5 fail; without it only
	 * the name is checked.
	 */
	private boolean validateControls(String gruppeName, boolean passwordEnabled, String password) {
		// Validate the name and, if enabled, the password
		boolean ok = true;
		ok &= gruppeName.length()>2;
		if (passwordEnabled) {
			ok &= password.length()==4;
		}
		return ok;
	}

	@Override
	public void onShowError(String message) {
	}

	@Override
	public void onTaskCompleted() {
		finish();
	}
}

/*
 * Shows a general message dialog whose title, text and buttons come from intent extras. What the
 * buttons do depends on the "activity" extra, which names the screen that opened it. With
 * "popup_onlyDismiss" true, the default when the extra is missing, only the cancel button remains
 * and is relabelled; otherwise an OK button and a separator line appear as well. OK runs a
 * leave-group, profile-cleanup, favourites or GPS-settings action for the matching caller and then
 * closes. Cancel closes and, for two callers, reports back through ErrorMessager.
 */
package ch.srf.bewegt.custom;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.helpers.ErrorMessager;
import ch.srf.bewegt.helpers.FontHelper;

public class CustomPopup extends Activity {

	/**
	 * Shown only for the PowerSaving caller; its checked state is read when cancel is clicked.
	 */
	private CheckBox doNotShowAgain;
	/**
	 * These constants are compared with the "activity" extra to pick what each button does.
	 */
	private final String GRUPPECONFIGURATION = "GruppeConfiguration";
	private final String PROFILEGRUPPECONFIGURATION = "Profile_GruppeConfiguration";
	private final String FAVORITENFRAGMENT = "FavoritenFragment";
	private final String AKTIVITATFRAGMENT = "AktivitatFragment";
	private final String VELOFRAGMENT = "VeloFragment";
	private final String POWERSAVING = "PowerSaving";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.popup_alert);

		String title = getIntent().getStringExtra("popup_title");
		String msg = getIntent().getStringExtra("popup_msg");
		boolean onlyDismiss = getIntent().getBooleanExtra("popup_onlyDismiss", true);

		Typeface tfRegular = FontHelper.setTypeface(CustomPopup.this, FontHelper.FONT_REGULAR);

		TextView textViewTitleGruppe = (TextView) findViewById(R.id.popup_title);
		textViewTitleGruppe.setTypeface(tfRegular);
		textViewTitleGruppe.setText(title);

		TextView textViewDescGruppe = (TextView) findViewById(R.id.popup_msg);
		textViewDescGruppe.setText(msg);
		textViewDescGruppe.setTypeface(tfRegular);

		doNotShowAgain = (CheckBox) findViewById(R.id.donowshowagain);
		// Calling equals on the constant gives false, not a failure, when the "activity" extra is
		// missing.
		if (POWERSAVING.equals(getIntent().getStringExtra("activity"))){
			doNotShowAgain.setText(getString(R.string.doNotShowAgain));
			doNotShowAgain.setVisibility(View.VISIBLE);
			doNotShowAgain.setTypeface(tfRegular);
		}

		Button buttonOK = (Button) findViewById(R.id.joingruppe_ok);
		buttonOK.setVisibility(onlyDismiss?View.GONE:View.VISIBLE);
		buttonOK.setTypeface(tfRegular);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Leaving group
				if (GRUPPECONFIGURATION.equals(getIntent().getStringExtra("activity")))
					ConnectionController.leaveGroup(CustomPopup.this);
				//Removing profile data
				else if (PROFILEGRUPPECONFIGURATION.equals(getIntent().getStringExtra("activity")))
					ConnectionController.cleanProfileData(CustomPopup.this);
				else if (FAVORITENFRAGMENT.equals(getIntent().getStringExtra("activity")))
					ErrorMessager.favoritenAction();
				//Going to gps settings
				else if (VELOFRAGMENT.equals(getIntent().getStringExtra("activity")))
					ErrorMessager.showGPSSettings();
				// Runs for every caller, so callers without a matching OK action, such as
				// AktivitatFragment or PowerSaving, simply close.
				CustomPopup.this.finish();
			}
		});

		findViewById(R.id.joingruppe_line).setVisibility(onlyDismiss?View.GONE:View.VISIBLE);
		Button buttonCancel = (Button) findViewById(R.id.joingruppe_cancel);
		//ok
		if (onlyDismiss) {
			// In dismiss-only mode this is the only button, so it takes the OK label instead of
			// its layout text.
			buttonCancel.setText(R.string.gruppe_joingruppe_ok1);
		}
		buttonCancel.setTypeface(tfRegular);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//cancel
				CustomPopup.this.finish();
				// finish only schedules closing, so the checks below still run within this click.
				if (AKTIVITATFRAGMENT.equals(getIntent().getStringExtra("activity")))
					ErrorMessager.exitAction();
				else if (POWERSAVING.equals(getIntent().getStringExtra("activity")))
				    ErrorMessager.setSharedPreferenceOffShowingAgain(doNotShowAgain.isChecked());
			}
		});

	}

}

/*
 * Settings screen for the user's group, built from the group id and password stored in shared
 * preferences. When a group id is stored, it shows whether the group is private (with its
 * password) or public and offers a leave button. That button opens CustomPopup with a title, a
 * confirmation text, a flag allowing more than dismissal, and the caller name
 * "GruppeConfiguration". Both refreshData and backListener simply finish the screen.
 */
package ch.srf.bewegt.gruppeManagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.LoginActivity;
import ch.srf.bewegt.custom.CustomPopup;
import ch.srf.bewegt.helpers.ErrorMessager;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.helpers.comScoreHelper;

public class GruppeConfiguration extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		drawScreen();
		comScoreHelper.getInstance().setSrg_n1("Einstellungen");
	}

	public void refreshData() {
		finish();
	}

	private void drawScreen() {
		ErrorMessager.getMessagerInstance(GruppeConfiguration.this);
		setContentView(R.layout.group_configuration);

		SharedPreferences sharedpreferences = this.getSharedPreferences(
				LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
		long groupId = sharedpreferences.getLong(LoginActivity.GROUPID, 0);
		String groupPassword = sharedpreferences.getString(LoginActivity.GROUPPASSWORD,
				"");

		Typeface tfRegular = FontHelper.setTypeface(this, FontHelper.FONT_REGULAR);

		// A group id of 0, the default for a missing key, is treated as no group, and the whole
		// config_group section is hidden.
		if (groupId != 0) {
			TextView textViewDescGruppe = (TextView) findViewById(R.id.gruppeconf_desc);
			// An empty stored password marks a public group; any other value is appended to the
			// private label, so a group with PIN 1234 reads as that label followed by 1234.
			if (!"".equals(groupPassword)) {
				textViewDescGruppe.setText(getString(R.string.gruppe_private)
						+ " " + groupPassword);
			} else {
				textViewDescGruppe.setText(getString(R.string.gruppe_public));
			}
			textViewDescGruppe.setTypeface(tfRegular);

			((TextView) findViewById(R.id.gruppeconf_title))
					.setTypeface(tfRegular);
			((TextView) findViewById(R.id.gruppeconf_text1))
					.setTypeface(tfRegular);
			((TextView) findViewById(R.id.gruppeconf_title2))
					.setTypeface(tfRegular);

			TextView leaveGroup = (TextView) findViewById(R.id.leavegruppe_ok);
			leaveGroup.setTypeface(tfRegular);
			leaveGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent_popup = new Intent(GruppeConfiguration.this,
							CustomPopup.class);
					intent_popup.putExtra("popup_title",
							getString(R.string.gruppe_leavegruppe_subtitle));
					intent_popup.putExtra("popup_msg",
							getString(R.string.gruppe_leavejoingruppe_sure));
					intent_popup.putExtra("popup_onlyDismiss", false);
					intent_popup.putExtra("activity", "GruppeConfiguration");
					startActivity(intent_popup);
				}
			});
		} else {
			findViewById(R.id.config_group).setVisibility(View.GONE);
		}
	}

	/**
	 * Takes a View so it can serve as a layout click handler; it closes the screen the same way
	 * refreshData does.
	 */
	public void backListener(View v) {
		finish();
	}
}

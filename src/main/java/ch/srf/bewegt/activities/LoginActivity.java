package ch.srf.bewegt.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.custom.CustomPickerPopup;
import ch.srf.bewegt.helpers.ErrorMessager;
import ch.srf.bewegt.helpers.FontHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Klasse, welche die Login Page ermöglicht.
 * 
 */
public class LoginActivity extends Activity implements View.OnClickListener, NumberPicker.OnValueChangeListener {
	// Name der Savedpreference
	public static final String MySRFSavedData = "MySRFSavedData";
	// Key fuer Vorname
	public static final String VORNAME = "vornameKey";
	// Key fuer Beste Velofahrt
	public static final String VELO_BEST = "veloBestKey";
	// Key fuer letzte Velofahrt
	public static final String VELO_LAST = "veloLastKey";
	// Key fuer Email
	public static final String EMAIL = "emailKey";
	// Key fuer Kanton
	public static final String KANTON = "kantonKey";
	// Key fuer Jahr
	public static final String JAHR = "jahrKey";
	// Key fuer Geschlecht
	public static final String GENDER = "genderKey";
	// Key fuer UserID
	public static final String USERID = "userIdKey";
	// Key fuer Powersaving
	public static final String POWERSAVING = "powerSavingtKey";
	// Key fuer Gruppentitel
	public static final String GROUPTITLE = "groupTitleKey";
	// Key fuer Private Gruppe
	public static final String GROUPPRIVATE = "groupPrivateKey";
	// Key fuer Gruppen ID
	public static final String GROUPID = "groupIdKey";
	// Key fuer Passwort
	public static final String GROUPPASSWORD = "groupPasswordKey";
	// Konstante fuer Kanton
	public static final int KANTON_TYPE = 1;
	// Konstante fuer Jahrgang
	public static final int JAHRGANG_TYPE = 2;
	// Konstante fuer Gender
	public static final int GENDER_TYPE = 3;

	private Button okButton;
	/**
	 * Static so that the static setters below can reach it without an instance; it is set in
	 * onCreate.
	 */
	private static int textColor;

	/**
	 * Static so that setKantonValue, setJahrgangValue and setGenderValue can write into them. They
	 * point at the views of the LoginActivity created most recently.
	 */
	private static EditText vorname;
	private static EditText email;
	private static EditText kanton;
	private static EditText age;
	private static EditText gender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must run after requestWindowFeature, because Android throws if a window feature is
		// requested once content has been set.
		setContentView(R.layout.login_screen);

		// Cached so the static setters can switch a field from its placeholder colour to the
		// normal text colour once a value is picked.
		textColor = this.getResources().getColor(R.color.text);

		// Alle Buttons und EditText initialisieren
		vorname = (EditText) findViewById(R.id.loginscreen_vorname);
		email = (EditText) findViewById(R.id.loginscreen_email);
		kanton = (EditText) findViewById(R.id.loginscreen_kanton);
		kanton.setOnClickListener(this);
		// Kanton, Jahrgang and Geschlecht are filled through the picker popup, so clicks open it.
		// Vorname and Email are typed directly.
		age = (EditText) findViewById(R.id.loginscreen_jahrpicker);
		age.setOnClickListener(this);
		gender = (EditText) findViewById(R.id.loginscreen_gender);
		gender.setOnClickListener(this);
		okButton = (Button) findViewById(R.id.loginscreen_ok);
		okButton.setOnClickListener(this);

		addTypeface();
	}

	/**
	 * Verschiedene Schriftarten auf die Buttons und Edittext anwenden
	 */
	private void addTypeface() {
		Typeface tf = FontHelper.setTypeface(this, FontHelper.FONT_REGULAR);
		((TextView) findViewById(R.id.login_title)).setTypeface(tf);
		((TextView) findViewById(R.id.login_subtitle)).setTypeface(tf);
		vorname.setTypeface(tf);
		email.setTypeface(tf);
		kanton.setTypeface(tf);
		age.setTypeface(tf);
		gender.setTypeface(tf);
		okButton.setTypeface(tf);
	}

	/**
	 * Abhaengig von der View, startet verschiedene Actions
	 */
	@Override
	public void onClick(View v) {
		if (R.id.loginscreen_jahrpicker == v.getId()) {
			showYearPicker();
		} else if (R.id.loginscreen_kanton == v.getId()) {
			showTextPicker(KANTON_TYPE);
		} else if (R.id.loginscreen_gender == v.getId()) {
			showTextPicker(GENDER_TYPE);
		} else if (R.id.loginscreen_ok == v.getId()) {
			// Wenn alle Texte valide sind -> doLogin stattfinden und an BE
			// senden
			if (validateControls(vorname.getText().toString().trim(),
					email.getText().toString().trim(), kanton.getText()
							.toString().trim(), age.getText().toString().trim(),
					gender.getText().toString().trim())) {
				// The instance is fetched first. Its return value is not used, and doLogin is
				// called statically.
				ConnectionController.getControllerInstance();
				ConnectionController.doLogin(
						vorname.getText().toString().trim(),
						email.getText().toString().trim(),
						kanton.getText().toString().trim(),
						age.getText().toString().trim(),
						gender.getText().toString().trim(), this);
			} else {
				// The message is the same no matter which field failed validation.
				ErrorMessager.getMessagerInstance(this)
						.showLoginValidatorErrorMessage();
			}
		}
	}

	/**
	 * Pruefen ob die Eingabe gueltig ist.
	 */
	private boolean validateControls(String vorname, String email,
			String kanton, String year, String gender) {
		// All values are already trimmed. The name needs at least 3 characters, so "Al" fails and
		// "Ana" passes. An empty email is accepted, and a non-empty one must match isEmailValid.
		// Each picker field fails while it still shows its placeholder string resource, meaning
		// nothing was picked.
		return vorname.length() > 2
				&& (email.length() > 0 ? isEmailValid(email) : true)
				&& !getString(R.string.login_kanton).equals(kanton)
				&& !getString(R.string.login_jahrgang).equals(year)
				&& !getString(R.string.login_gender).equals(gender);

	}

	/**
	 * Pruefen ob die Eingabe von der Email gueltig ist.
	 */
	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;

		// The pattern is compiled again on every call.
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Oeffnet den Activtiy mit dem Jahres picker
	 */
	public void showYearPicker() {
		Intent numberPickerPopup = new Intent(this, CustomPickerPopup.class);
		// The same popup class serves all pickers, and the "type" extra selects which one it
		// shows.
		numberPickerPopup.putExtra("type", JAHRGANG_TYPE);
		this.startActivity(numberPickerPopup);

	}

	/**
	 * Oeffnet den Activtiy mit dem Text picker
	 */
	public void showTextPicker(int type) {
		Intent numberPickerPopup = new Intent(this, CustomPickerPopup.class);
		// onClick passes KANTON_TYPE or GENDER_TYPE here.
		numberPickerPopup.putExtra("type", type);
		this.startActivity(numberPickerPopup);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Setzt den Text von Kanton
	 * 
	 * @param value
	 */
	public static void setKantonValue(String value) {
		// This must only run after a LoginActivity's onCreate in this process, otherwise the
		// static view is still null.
		kanton.setText(value);
		kanton.setTextColor(textColor);
	}

	/**
	 * Setzt den Text von Jahrgang
	 * 
	 * @param value
	 */
	public static void setJahrgangValue(String value) {
		age.setText(value);
		age.setTextColor(textColor);
	}

	/**
	 * Setzt den Text von gender
	 * 
	 * @param value
	 */
	public static void setGenderValue(String value) {
		gender.setText(value);
		gender.setTextColor(textColor);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}

/*
 * Shows the welcome title and the data-usage text rendered from HTML. On button press it records
 * acceptance under the same preferences file and key that SplashScreen checks, then opens the
 * login screen and closes itself. getImage separately decodes a resource image, downsampled and
 * then scaled to the screen width.
 */
package ch.srf.bewegt.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.helpers.FontHelper;

import java.io.IOException;

/**
 * Klasse, die den Bestimmungs-Screen beim ersten starten der App anzeigt
 * 
 */
public class TermScreen extends Activity {
	// Name fuer SharedPrefereneces
	private static final String MySRFSavedData = "MySRFSavedData";
	// Key fuer Term Accepted
	private static final String TACFLAG = "term&ConditionKey";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.terms_activity);

		// Titel und Button mit Schriftart anzeigen
		Typeface tfRegular = FontHelper.setTypeface(this, FontHelper.FONT_REGULAR);

		// Titel
		TextView termTitle = (TextView) findViewById(R.id.terms_title);
		termTitle.setTypeface(tfRegular);
		// Html.fromHtml turns the b tags into bold styling instead of showing them as text.
		termTitle.setText(Html.fromHtml("<b>" + "Willkommen bei "
				+ "\u00abSRF bewegt\u00bb!" + "</b>"));

		// Beschreibung
		TextView termText = (TextView) findViewById(R.id.terms_text);
		termText.setTypeface(tfRegular);
		// Line breaks in getLongText are br tags because fromHtml does not keep plain newlines.
		termText.setText(Html.fromHtml(getLongText()));

		// Button
		Button acceptButton = (Button) findViewById(R.id.terms_button);
		acceptButton.setTypeface(tfRegular);
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// SharedPreferneces speichern, er soll bei zweiten Mal diese
				// Activitaet ueberspringen
				SharedPreferences sharedPreferences = getSharedPreferences(
						MySRFSavedData, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// SplashScreen only tests whether this key exists, so the stored value is never
				// read there; commit writes synchronously, so the flag is saved before the login
				// screen starts.
				editor.putBoolean(TACFLAG, true);
				editor.commit();
				// Login Activitaet starten
				Intent intent = new Intent(TermScreen.this, LoginActivity.class);
				TermScreen.this.startActivity(intent);
				TermScreen.this.finish();
			}
		});

	}

	/**
	 * Gibt den Text der Datennutzungsbestimmungen als HTML zurück
	 * 
	 * @return
	 */
	private String getLongText() {
		return "Mit der "
				+ "\u00abSRF bewegt\u00bb"
				+ "-App kannst du deine zur\u00fcckgelegten Meter erfassen und dich mit der Schweiz, deinem Kanton oder deinen Freunden messen.<br/>"
				+ "Um die App nutzen zu k\u00f6nnen, musst du zuerst den Datennutzungsbestimmungen zustimmen.<br/><br/>"
				+ "<b>Erhobene Daten</b><br/><br/>"
				+ "W\u00e4hrend der App-Nutzung werden folgende Daten erhoben: t\u00e4gliche Schritt- und Distanzleistung; regelm\u00e4ssige Ortungsinformationen; vom Benutzer eingegebene Profil-Informationen; Diagnose-Informationen.<br/><br/><b>Datennutzungsbestimmungen</b><br/><br/>Eigent\u00fcmer der entstehenden Benutzerdaten ist die SRF / SRG / SSR. Die Verwaltung und Speicherung der Daten \u00fcbernimmt Datenwerk AG. Die Benutzerdaten werden von SRG SSR zur Erf\u00fcllung des Projekts \u00abSRF bewegt\u00bb verwendet. Benutzerdaten aus diesem Projekt k\u00f6nnen ohne Einschr\u00e4nkung in anonymisierter Form durch die ETH Z\u00fcrich f\u00fcr Lehr- und Forschungszwecke genutzt werden. Datenwerk AG darf weiterf\u00fchrende Auswertungen der Daten zur Verbesserung der Dienstleistung nutzen. Eine Herausgabe dar\u00fcber hinaus ist nicht gestattet.<br/><br/>Mach mit bei \u00abSRF bewegt\u00bb, der gr\u00f6ssten Bewegungsaktion der Schweiz!";
	}

	public Bitmap getImage() throws IOException {
		// Buffer Bild erzeugen
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;

		// Image Bounds abfuellen
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, this first decode only fills outWidth and outHeight without
		// allocating pixels, which is why the resource is opened a second time for the real
		// decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(
				getResources().openRawResource(R.drawable.background_image),
				null, options);

		// Search for the correct scale
		int origWidth = options.outWidth;
		int origHeight = options.outHeight;
		int[] destWH = new int[2];
		destWH[0] = origWidth / 2;
		destWH[1] = destWH[0] * origHeight / origWidth;

		int scale = 1;
		// Since destWH[0] is half the width, the loop halves once and stops for any width of 2 or
		// more. For example, 1000 px gives a target of 500; 500 >= 500 halves it with scale 2,
		// then 250 < 500 ends the loop, so the image is decoded at half size.
		while (((origWidth / 2) >= destWH[0])) {
			origWidth /= 2;
			origHeight /= 2;
			scale *= 2;
		}
		// Mit dem gefundenen Faktor dekodieren
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inSampleSize = scale;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap sampledSrcBitmap = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.background_image), null, options);

		Matrix matrix = new Matrix();
		// Keeps the aspect ratio at the screen width, multiplying before dividing to keep integer
		// precision; a 500x750 sample on a 1080 px wide screen gives 750 * 1080 / 500 = 1620.
		int tmpHeight = sampledSrcBitmap.getHeight() * (width)
				/ sampledSrcBitmap.getWidth();

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(sampledSrcBitmap,
				width, (tmpHeight), true);
		// With the identity matrix and the full width and height, this yields a bitmap of the same
		// size and content as scaledBitmap.
		Bitmap resizedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, width,
				tmpHeight, matrix, true);
		return resizedBitmap;

	}

}

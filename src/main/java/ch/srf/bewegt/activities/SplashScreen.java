/*
 * Shows a full-screen splash image and, after a short delay, picks the next screen from what is
 * stored in the shared preferences file, then finishes itself.
 */
package ch.srf.bewegt.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import ch.srf.bewegt.R;

/**
 * Klasse, welche den Anfangs Screen zur Verfuegung stellt.
 * 
 */
public class SplashScreen extends Activity {

	// Name der Savedpreference
	private static final String MySRFSavedData = "MySRFSavedData";
	// Key fuer Common
	private static final String TACFLAG = "term&ConditionKey";

	private static Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView imageView = new ImageView(this);
		// loadimage und in das Imageview umwandeln
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageResource(R.drawable.splash);

		// The cast requires the splash resource to yield a bitmap drawable; the bitmap stays in
		// the static field until the delayed task clears it.
		BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
		bitmap = drawable.getBitmap();
		imageView.setImageBitmap(bitmap);
		setContentView(imageView);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sharedpreferences = getSharedPreferences(
						MySRFSavedData, Context.MODE_PRIVATE);

				// Order matters: terms not yet accepted lead to TermScreen, accepted terms without
				// a stored user id lead to LoginActivity, and only when both keys exist does
				// MainActivity open. Only the presence of the keys is checked, not their values.
				if (!sharedpreferences.contains(TACFLAG)) {
					Intent login = new Intent(SplashScreen.this,
							TermScreen.class);
					startActivity(login);
				} else if (!sharedpreferences.contains(LoginActivity.USERID)) {
					Intent login = new Intent(SplashScreen.this,
							LoginActivity.class);
					startActivity(login);
				} else {
					Intent nextScreen = new Intent(SplashScreen.this,
							MainActivity.class);
					startActivity(nextScreen);
				}

				SplashScreen.this.finish();
				// Bitmap freigeben
				bitmap = null;
			}
		}, 400);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Absichtlich leer: es wird kein Zustand gespeichert.
	}
}

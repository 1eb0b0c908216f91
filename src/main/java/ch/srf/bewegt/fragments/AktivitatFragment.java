package ch.srf.bewegt.fragments;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.soltelix.sense.SoltelixSense;
import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.LoginActivity;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.entities.Score;
import ch.srf.bewegt.entities.Stat;
import ch.srf.bewegt.helpers.DrawerManager;
import ch.srf.bewegt.helpers.ErrorMessager;
import ch.srf.bewegt.helpers.comScoreHelper;
import ch.srf.bewegt.listeners.AktivitatListener;

import com.comscore.instrumentation.InstrumentedActivity;

/**
 * Screen with the bubbles of the user, the canton and Switzerland, drawn from the user's total
 * stats. Its colour scale (picker) is the image from which all score colours are sampled.
 */
public class AktivitatFragment extends InstrumentedActivity implements AktivitatListener {

	/**
	 * Colour scale that MainActivity.getListColors samples. It is laid out as the first tab's
	 * content, before any list row is coloured.
	 */
	public static ImageView picker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aktivitat_screen);
		picker = (ImageView) findViewById(R.id.aktivitat_picker);

		// Hinweis zum Stromsparmodus, bis "nicht mehr anzeigen" angekreuzt wurde
		boolean doNotShowAgain = getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE)
				.getBoolean(LoginActivity.POWERSAVING, false);
		if (SoltelixSense.isPowerSavingModeEnabled(getApplicationContext()) && !doNotShowAgain) {
			ErrorMessager.getMessagerInstance(this).showPowersavingWarning();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The answer arrives in drawScreen or showError
		ConnectionController.getUserStats(this);
		comScoreHelper.getInstance().setSrg_n1("Aktivitaet");
	}

	/**
	 * The bubbles grow from an empty score to the loaded one. Switzerland is the average, 0.5.
	 */
	@Override
	public void drawScreen(final Stat stats, final boolean nullResult) {
		if (picker.getWidth() == 0) {
			// Die Farben werden aus dem Farbbalken gelesen, also erst nach seinem Layout zeichnen
			picker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					picker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					drawScreen(stats, nullResult);
				}
			});
			return;
		}
		Score score = stats.getTotalScore() != null ? stats.getTotalScore() : new Score();
		RelativeLayout circlePerson = (RelativeLayout) findViewById(R.id.aktivitat_circle_person);
		RelativeLayout circleKanton = (RelativeLayout) findViewById(R.id.aktivitat_circle_kanton);
		RelativeLayout circleSchweiz = (RelativeLayout) findViewById(R.id.aktivitat_circle_schweiz);
		setBubbleColor(circlePerson, score.getUserScore());
		setBubbleColor(circleKanton, score.getKantonScore());
		setBubbleColor(circleSchweiz, 0.5);
		DrawerManager.drawCircles(this, circlePerson, circleKanton, circleSchweiz,
				score.getUserDistance(), score, new Score(), stats.getKanton(), stats.getVorname());
	}

	private void setBubbleColor(View bubble, double score) {
		// mutate, so the three bubbles don't share one colour
		((GradientDrawable) bubble.getBackground().mutate()).setColor(DrawerManager.getColorFromValue(score));
	}

	@Override
	public void showError() {
		// Dismissing this message closes the app (ErrorMessager.exitAction)
		ErrorMessager.getMessagerInstance(this).showAktivitatErrorMessage();
	}

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}

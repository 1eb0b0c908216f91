package ch.srf.bewegt.helpers;

import android.app.Activity;
import android.content.Intent;

import ch.srf.bewegt.R;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.entities.Stat;

/**
 * Teilen Icon: opens the share chooser with a text about the user's current stats, or with a plain
 * invitation while no stats are loaded.
 */
public class SharingContentManager {

	public static void shareContent(Activity activity) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject));
		shareIntent.putExtra(Intent.EXTRA_TEXT, buildText(activity));
		activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_chooser)));
	}

	private static String buildText(Activity activity) {
		Stat stat = ConnectionController.getLastStat();
		// Ohne geladene Werte nur eine Einladung
		if (stat == null || stat.getTotalScore() == null) {
			return activity.getString(R.string.share_invite);
		}
		long today = stat.getTodayScore() != null ? stat.getTodayScore().getUserDistance() : 0;
		long total = stat.getTotalScore().getUserDistance();
		return activity.getString(R.string.share_stats,
				DrawerManager.convertMeterToKm(today),
				DrawerManager.convertMeterToKm(total));
	}
}

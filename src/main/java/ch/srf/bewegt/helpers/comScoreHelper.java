package ch.srf.bewegt.helpers;

import android.content.Context;

import com.comscore.Analytics;

/**
 * Hands the page labels of the screens (srg_n1, srg_n2) and the sensing status to the analytics
 * measurement. Created once in ApplicationSRF, then reached through getInstance().
 */
public class comScoreHelper {

    private static comScoreHelper ourInstance;

    public static comScoreHelper getNewInstance(Context context) {
        ourInstance = new comScoreHelper(context);
        return ourInstance;
    }

    public static comScoreHelper getInstance() {
        return ourInstance;
    }

    private comScoreHelper(Context context) {
        Analytics.setAppContext(context);
    }

    /** Erste Ebene der Seite, z.B. "Velo" oder "Einstellungen". */
    public void setSrg_n1(String value) {
        Analytics.setLabel("srg_n1", value);
    }

    /** Zweite Ebene der Seite, z.B. "Gruppen" oder "Suche Kantone". */
    public void setSrg_n2(String value) {
        Analytics.setLabel("srg_n2", value);
    }

    public void setSensingStatus(boolean isSensing) {
        Analytics.setLabel("sensing_status", isSensing ? "on" : "off");
    }
}

/*
 * Shows popups by launching CustomPopup with a title, a message, a dismiss-only flag and an
 * activity tag, and offers static actions that work on the activity last passed to
 * getMessagerInstance. All state is static. Each getMessagerInstance call replaces the stored
 * activity, and the delete warnings store the target id and whether it is a person, for
 * favoritenAction to use. Call getMessagerInstance before any static action so the activity is
 * set, and show a delete warning before favoritenAction.
 */
package ch.srf.bewegt.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.LoginActivity;
import ch.srf.bewegt.custom.CustomPopup;
import ch.srf.bewegt.fragments.FavoritenFragment;
import ch.srf.bewegt.gruppeManagement.GruppeConfiguration;

public class ErrorMessager {

    private static ErrorMessager messagerInstance;
    private static Activity context;
    private static int id;
    private static boolean isPerson;

    /**
     * Creates the instance lazily but swaps in the given activity on every call, so a later caller
     * also redirects every static action.
     */
    public static ErrorMessager getMessagerInstance(Activity currentContext) {
        if (messagerInstance == null)
            messagerInstance = new ErrorMessager();
        context = currentContext;
        return messagerInstance;
    }

    public void showErrorMessage(String title, String msg, String activity,
            boolean onlyDismiss) {
        Intent errorIntent = new Intent(context, CustomPopup.class);
        errorIntent.putExtra("popup_title", title);
        errorIntent.putExtra("popup_msg", msg);
        errorIntent.putExtra("popup_onlyDismiss", onlyDismiss);
        // The tag names the screen that raised the popup; the generic validation errors pass null.
        errorIntent.putExtra("activity", activity);
        context.startActivity(errorIntent);
    }

    private void showWarningMessageDelete(String title, String msg, int id,
            boolean isPerson) {
        // Stored before the popup is launched so that favoritenAction deletes this record; a
        // second warning overwrites the first.
        ErrorMessager.id = id;
        ErrorMessager.isPerson = isPerson;
        Intent errorIntent = new Intent(context, CustomPopup.class);
        errorIntent.putExtra("popup_title", title);
        errorIntent.putExtra("popup_msg", msg);
        errorIntent.putExtra("popup_onlyDismiss", false);
        errorIntent.putExtra("activity", "FavoritenFragment");
        context.startActivity(errorIntent);
    }

    public void showWarningMessageDeletePerson(String title, String msg, int id) {
        showWarningMessageDelete(title, msg, id, true);
    }

    public void showWarningMessageDeleteGroup(String title, String msg, int id) {
        showWarningMessageDelete(title, msg, id, false);
    }

    public void showLoginValidatorErrorMessage() {
        showErrorMessage(context.getString(R.string.loginvalidation_title),
                context.getString(R.string.loginvalidation_msg), null, true);
    }

    public void showGroupCreateErrorMessage() {
        showErrorMessage(context.getString(R.string.groupcreationvalidation_title),
                context.getString(R.string.groupcreationvalidation_msg), null, true);
    }

    public void showDoLoginErrorMessage() {
        showErrorMessage(context.getString(R.string.dologinerror_title),
                context.getString(R.string.dologinerror_msg), null, true);
    }

    public void showWrongPasswordMessage() {
        showErrorMessage(context.getString(R.string.wrongpassword_title),
                context.getString(R.string.wrongpassword_msg), null, true);
    }

    public void showAktivitatErrorMessage() {
        showErrorMessage(context.getString(R.string.aktivitaterror_title),
                context.getString(R.string.aktivitaterror_msg), "AktivitatFragment", true);
    }

    public void showGPSErrorMessage() {
        showErrorMessage(context.getString(R.string.velogps_title),
                context.getString(R.string.velogps_msg), "VeloFragment", false);
    }

    public void showCantCleanProfileErrorMessage() {
        showErrorMessage(context.getString(R.string.cleanprofileerror_title),
                context.getString(R.string.cleanprofileerror_msg), null, true);
    }

    /**
     * Deletes the stored id from persons or from groups, then refreshes. The stored activity must
     * be a FavoritenFragment, or the cast throws.
     */
    public static void favoritenAction() {
        SQLiteController sqLiteController = new SQLiteController(context);
        if (isPerson)
            sqLiteController.deletePerson(id);
        else
            sqLiteController.deleteGroup(id);
        ((FavoritenFragment) context).refreshData();
    }

    /**
     * Same rule: the stored activity must be a GruppeConfiguration.
     */
    public static void configAction() {
        ((GruppeConfiguration) context).refreshData();
    }

    public static void exitAction() {
        // Finishes the stored activity and then its parent, so the activity must have a parent, as
        // an embedded one does.
        context.finish();
        context.getParent().finish();
    }

    public static void restartApp() {
        Intent i = context.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(context.getBaseContext().getPackageName());
        // Relaunches the package's launcher activity with CLEAR_TOP, which clears the activities
        // above it if it is already in the task, then finishes the current one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
        context.finish();
    }
    public static void showGPSSettings()
    {
        // Opens the system location settings from the stored activity.
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(i);
    }

    public void showPowersavingWarning() {
        showErrorMessage(context.getString(R.string.powersaving_title), context.getString(R.string.powersaving_msg),
                "PowerSaving", true);
    }

    public static void setSharedPreferenceOffShowingAgain(boolean isChecked) {
        // Only a checked box writes, and it always stores true; nothing here resets the flag to
        // false. commit() writes synchronously.
        if (isChecked)
        {
            SharedPreferences sharedpreferences = context.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
            sharedpreferences.edit().putBoolean(LoginActivity.POWERSAVING, true).commit();
        }
    }
}

/*
 * Talks to the app's REST backend for login, user stats, rankings, favourites and group
 * membership, and keeps the latest parsed results in static fields that screens read back after a
 * callback. Writes and the favourites request run in AsyncTasks with HttpRequest. Plain reads go
 * through one shared OkHttpClient whose disk cache also answers them while offline. The user id
 * written by doLogin and the group id written by joinGruppe or createGruppe are stored in
 * SharedPreferences under the LoginActivity keys, and later requests read them back from there.
 * Results reach the UI either through onPostExecute or through runOnUiThread from OkHttp's
 * background callback, and only then do callers read the cached lists.
 */
package ch.srf.bewegt.connection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import ch.soltelix.sense.SoltelixSense;
import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.LoginActivity;
import ch.srf.bewegt.activities.MainActivity;
import ch.srf.bewegt.custom.CustomPopup;
import ch.srf.bewegt.entities.RankCountryStats;
import ch.srf.bewegt.entities.RankGruppeStats;
import ch.srf.bewegt.entities.RankKantoneStats;
import ch.srf.bewegt.entities.Score;
import ch.srf.bewegt.entities.Stat;
import ch.srf.bewegt.fragments.AktivitatFragment;
import ch.srf.bewegt.fragments.FavoritenFragment;
import ch.srf.bewegt.fragments.GruppeFragment;
import ch.srf.bewegt.fragments.RanglistenKantoneFragment;
import ch.srf.bewegt.fragments.RanglistenSchweizFragment;
import ch.srf.bewegt.gruppeManagement.GruppeCreator;
import ch.srf.bewegt.gruppeManagement.GruppeInsertPassword;
import ch.srf.bewegt.gruppeManagement.GruppeJoinConfirmation;
import ch.srf.bewegt.helpers.ErrorMessager;
import ch.srf.bewegt.helpers.SQLiteController;
import ch.srf.bewegt.listeners.AdapterGruppeListener;

import com.crashlytics.android.Crashlytics;
import com.github.kevinsawicki.http.HttpRequest;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the instance from getControllerInstance carries no state; all shared
 * state lives in the static fields below and survives as long as the process does.
 */
public class ConnectionController {

    /**
     * Created lazily by getControllerInstance; it has no fields of its own, so two instances would
     * behave alike.
     */
    private static ConnectionController controllerInstance = null;
    /**
     * Written by parseData on every call, even when parsing stops part way. It is read by the
     * activity screen and by isMyKantonId.
     */
    private static Stat lastStat = null;
    /**
     * Holds the country user ranking. A first page or a search replaces it, and later pages are
     * appended in place by getRankSchweizList.
     */
    private static ArrayList<RankCountryStats> lastRankStat = null;
    /**
     * Replaced whole on each canton ranking response; this list has no paging.
     */
    private static ArrayList<RankKantoneStats> lastKantoneStat = null;
    /**
     * Holds the group ranking, with the same replace-or-append paging rule as lastRankStat,
     * applied in getRankGruppeList.
     */
    private static ArrayList<RankGruppeStats> lastGruppeStat = null;
    /**
     * Both favourites lists are replaced together by getFavoriteList from one response.
     */
    private static ArrayList<RankCountryStats> lastUserFavourites = null;
    private static ArrayList<RankGruppeStats> lastGruppeFavourites = null;
    /**
     * Totals from the favourites response; cleanLists leaves these two counters untouched.
     */
    private static long numberUsers;
    private static long numberGroups;
    /**
     * Built on first use by getClient and then reused by every OkHttp request, so its cache and
     * interceptor are shared.
     */
    private static OkHttpClient client;

    /**
     * Lazy singleton with no locking; since the class has no instance state, a second instance
     * created by a race would not differ.
     */
    public static ConnectionController getControllerInstance() {
        if (controllerInstance == null) {
            controllerInstance = new ConnectionController();
        }
        return controllerInstance;
    }

    public static long getNumberUsers() {
        return numberUsers;
    }

    public static void setNumberUsers(long numberUsers) {
        ConnectionController.numberUsers = numberUsers;
    }

    public static long getNumberGroups() {
        return numberGroups;
    }

    public static void setNumberGroups(long numberGroups) {
        ConnectionController.numberGroups = numberGroups;
    }

    public static Stat getLastStat() {
        return lastStat;
    }

    public static void setLastStat(Stat lastStat) {
        ConnectionController.lastStat = lastStat;
    }

    public static ArrayList<RankCountryStats> getLastRankStat() {
        return lastRankStat;
    }

    public static void setLastRankStat(ArrayList<RankCountryStats> lastRankStat) {
        ConnectionController.lastRankStat = lastRankStat;
    }

    public static ArrayList<RankKantoneStats> getLastKantoneStat() {
        return lastKantoneStat;
    }

    public static void setLastKantoneStat(ArrayList<RankKantoneStats> lastKantoneStat) {
        ConnectionController.lastKantoneStat = lastKantoneStat;
    }

    public static ArrayList<RankGruppeStats> getLastGruppeStat() {
        return lastGruppeStat;
    }

    public static void setLastGruppeStat(ArrayList<RankGruppeStats> lastGruppeStat) {
        ConnectionController.lastGruppeStat = lastGruppeStat;
    }

    public static ArrayList<RankCountryStats> getLastUserFavourites() {
        return lastUserFavourites;
    }

    public static void setLastUserFavourites(ArrayList<RankCountryStats> lastUserFavourites) {
        ConnectionController.lastUserFavourites = lastUserFavourites;
    }

    public static ArrayList<RankGruppeStats> getLastGruppeFavourites() {
        return lastGruppeFavourites;
    }

    public static void setLastGruppeFavourites(ArrayList<RankGruppeStats> lastGruppeFavourites) {
        ConnectionController.lastGruppeFavourites = lastGruppeFavourites;
    }

    /**
     * Registers a new user in two calls: a GET on users hands out a fresh id, then a PUT to
     * users/{id} uploads the profile. On success the data is saved and the app moves on to
     * MainActivity; any failure shows the login error instead.
     */
    public static void doLogin(final String vorname, final String email, final String kanton,
                               final String year, final String gender, final Activity mContext) {
        // The task result is the new user id as a string, or null for any failure, so
        // onPostExecute needs only one null check.
        AsyncTask<Void, Void, String> doLoginAT = new AsyncTask<Void, Void, String>() {

            private ProgressDialog dialog;
            String jsonResponse = null;

            @Override
            protected void onPreExecute() {
                // The dialog is always created, even when it is not shown, so the isShowing check
                // in onPostExecute never meets a null field.
                dialog = new ProgressDialog(mContext);
                dialog.setMessage(mContext.getString(R.string.loadingmessage));
                dialog.setCancelable(false);
                // Showing a dialog on an activity that is already finishing can fail with a bad
                // window token, so it is shown only while the activity is alive.
                if (!mContext.isFinishing())
                    dialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                String ret = null;
                try {
                    // The JSON body of this GET must hold "ui"; if it is missing or not JSON, the
                    // exception skips the PUT and the task returns null.
                    HttpRequest httpRequest = HttpRequest.get(mContext.getString(R.string.url) + "users").useCaches(true);
                    httpRequest.accept("application/json");
                    httpRequest.authorization(mContext.getString(R.string.headerValue));

                    jsonResponse = httpRequest.body();
                    JSONObject jsonObj = new JSONObject(jsonResponse);
                    long userID = jsonObj.getLong("ui");

                    // Uses the id from the first call. Without that id the profile could not be
                    // attached to the account the server just created.
                    httpRequest = HttpRequest.put(mContext.getString(R.string.url) + "users/" + userID);
                    httpRequest.accept("application/json");
                    httpRequest.contentType("application/json");
                    httpRequest.authorization(mContext.getString(R.string.headerValue));
                    // getLoginJsonObject can throw for a non-numeric year or an empty gender; the
                    // catch below turns either case into a failed login.
                    httpRequest.send(getLoginJsonObject(vorname, email, kanton, year, gender).toString());
                    jsonResponse = httpRequest.body();

                    //true if success
                    if ("".equals(jsonResponse)) {
                        // An empty PUT body is the success signal. Any other body, or an exception
                        // anywhere above, leaves ret null.
                        ret = userID + "";
                    }
                } catch (Exception ex) {
                }

                return ret;
            }

            @Override
            protected void onPostExecute(String success) {
                // The isFinishing check avoids dismissing a dialog whose window is already gone.
                if (dialog.isShowing() && !mContext.isFinishing()) {
                    dialog.dismiss();
                }

                // success holds the id as text, so Long.valueOf recovers the value that was
                // printed in doInBackground.
                if (success != null) {
                    try {
                        //save info in sharedPreferences
                        saveLoginData(vorname, email, kanton, year, gender, Long.valueOf(success), mContext);
                    } catch (Exception e) {
                    }
                    // A failure inside saveLoginData is swallowed above, so the app still opens
                    // MainActivity and finishes the login screen.
                    Intent nextScreen = new Intent(mContext, MainActivity.class);
                    mContext.startActivity(nextScreen);
                    mContext.finish();
                } else {
                    // A null result covers network errors, bad JSON and a non-empty PUT body
                    // alike; all of them show the same message.
                    ErrorMessager.getMessagerInstance(mContext).showDoLoginErrorMessage();
                }
            }
        };
        doLoginAT.execute();
    }

    /**
     * Builds the PUT body. The gender is cut to its first lowercase letter, so "Female" becomes
     * "f". The year is parsed with Integer.valueOf and sent under "age", so "1985" is sent as the
     * number 1985.
     */
    private static JSONObject getLoginJsonObject(String vorname, String email, String kanton,
                                                 String year, String gender) throws JSONException {
        JSONObject jsonobj = new JSONObject();
        jsonobj.put("name", vorname);
        jsonobj.put("sex", "" + gender.toLowerCase().charAt(0));
        jsonobj.put("email", email);
        jsonobj.put("age", Integer.valueOf(year));
        jsonobj.put("ci", kanton);
        return jsonobj;
    }

    /**
     * Persists the profile, then tells SoltelixSense the user id and canton. It sets "gi" to 0
     * because a fresh login belongs to no group yet.
     */
    private static void saveLoginData(String vorname, String email, String kanton,
                                      String year, String gender, long userId, Context mContext) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(LoginActivity.VORNAME, vorname);
        editor.putString(LoginActivity.EMAIL, email);
        editor.putString(LoginActivity.KANTON, kanton);
        editor.putString(LoginActivity.JAHR, year);
        editor.putString(LoginActivity.GENDER, gender);
        editor.putLong(LoginActivity.USERID, userId);
        // commit writes synchronously, so the id is on disk before MainActivity starts and reads
        // it.
        editor.commit();

        // The same id goes to SoltelixSense and to Crashlytics, so sensor data and crash reports
        // line up with the server's user.
        SoltelixSense.setID(mContext, userId);
        SoltelixSense.putExtra(mContext, "ci", kanton);
        SoltelixSense.putExtra(mContext, "ui", userId);
        SoltelixSense.putExtra(mContext, "gi", 0);

        //Save userId in Crashlytics
        Crashlytics.setUserIdentifier("" + userId);
    }

    /**
     * Records the joined or created group. The private flag is given by the caller, and "gi" is
     * updated in SoltelixSense to match GROUPID.
     */
    private static void saveGroupData(long groupId, String groupTitle, boolean groupPrivate, String groupPassword, Context mContext) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(LoginActivity.GROUPID, groupId);
        editor.putString(LoginActivity.GROUPTITLE, groupTitle);
        editor.putBoolean(LoginActivity.GROUPPRIVATE, groupPrivate);
        editor.putString(LoginActivity.GROUPPASSWORD, groupPassword);
        // Only GROUPID is used by later requests; the title, flag and password are kept for
        // display.
        editor.commit();
        SoltelixSense.putExtra(mContext, "gi", groupId);
    }

    /**
     * Maps a stats object into a Stat with two Score blocks, "total" and "today". Top-level fields
     * are optional, but each block is required: if "total" is missing, the exception also skips
     * "today", and the partly filled Stat is still stored and returned.
     */
    public static Stat parseData(JSONObject jObj) {
        Stat statTemp = new Stat();
        try {

            // isValid skips keys that are absent or JSON null, so their setters never run and the
            // Stat keeps its defaults.
            if (isValid(jObj, "name")) {
                statTemp.setVorname(jObj.getString("name"));
            }

            if (isValid(jObj, "ci")) {
                statTemp.setKanton(jObj.getString("ci"));
            }

            if (isValid(jObj, "d")) {
                statTemp.setTime(jObj.getLong("d"));
            }

            if (isValid(jObj, "ts")) {
                statTemp.setTs(jObj.getLong("ts"));
            }

            if (isValid(jObj, "ui")) {
                statTemp.setUserId(jObj.getLong("ui"));
            }

            //Total
            Score scoreTemp = new Score();
            // getJSONObject throws when "total" is missing or not an object, which jumps straight
            // to the catch.
            JSONObject jArr = jObj.getJSONObject("total");
            if (isValid(jArr, "country_dm")) {
                scoreTemp.setCountryDistance(jArr.getLong("country_dm"));
            }
            if (isValid(jArr, "country_avg_dm")) {
                scoreTemp.setCountryAvgDistance(jArr.getLong("country_avg_dm"));
            }
            if (isValid(jArr, "user_dm")) {
                scoreTemp.setUserDistance(jArr.getLong("user_dm"));
            }
            if (isValid(jArr, "canton_avg_dm")) {
                scoreTemp.setKantonAvgDistance(jArr.getLong("canton_avg_dm"));
            }
            if (isValid(jArr, "user_score")) {
                scoreTemp.setUserScore(jArr.getDouble("user_score"));
            }
            if (isValid(jArr, "canton_score")) {
                scoreTemp.setKantonScore(jArr.getDouble("canton_score"));
            }
            statTemp.setTotalScore(scoreTemp);

            //Today
            Score scoreTemp2 = new Score();
            // "today" has the same keys as "total". Dropping either block leaves that Score unset
            // on the Stat.
            JSONObject jArr2 = jObj.getJSONObject("today");
            if (isValid(jArr2, "country_dm")) {
                scoreTemp2.setCountryDistance(jArr2.getLong("country_dm"));
            }
            if (isValid(jArr2, "country_avg_dm")) {
                scoreTemp2.setCountryAvgDistance(jArr2.getLong("country_avg_dm"));
            }
            if (isValid(jArr2, "user_dm")) {
                scoreTemp2.setUserDistance(jArr2.getLong("user_dm"));
            }
            if (isValid(jArr2, "canton_avg_dm")) {
                scoreTemp2.setKantonAvgDistance(jArr2.getLong("canton_avg_dm"));
            }
            if (isValid(jArr2, "user_score")) {
                scoreTemp2.setUserScore(jArr2.getDouble("user_score"));
            }
            if (isValid(jArr2, "canton_score")) {
                scoreTemp2.setKantonScore(jArr2.getDouble("canton_score"));
            }
            statTemp.setTodayScore(scoreTemp2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the catch, so lastStat is replaced even by an incomplete parse.
        setLastStat(statTemp);

        return statTemp;
    }

    /**
     * Loads the signed-in user's stats through the cached OkHttp client. It either draws them or
     * shows the error view.
     */
    public static void getUserStats(final AktivitatFragment fragment) {
        Log.i("SRF", "USER STATS REQUEST!");
        SharedPreferences settings = fragment.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
        // Falls back to 0 when no login was saved, which requests stats/0.
        long userId = settings.getLong(LoginActivity.USERID, 0);

        Request request = new Request.Builder()
                .addHeader(fragment.getString(R.string.headerName), fragment.getString(R.string.headerValue))
                .addHeader("Accept", "application/json")
                .url(fragment.getString(R.string.url) + "stats/" + userId)
                .build();

        // Callbacks run on an OkHttp worker thread, so every fragment call below goes through
        // runOnUiThread.
        getClient(fragment).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (fragment != null) {
                    fragment.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.showError();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject jObj = null;
                try {
                    // string() reads and closes the body. Invalid JSON leaves jObj null, which
                    // leads to the error branch.
                    jObj = new JSONObject(response.body().string());
                } catch (JSONException e) {
                }
                // A response without a usable "name" counts as an error, even when it is valid
                // JSON.
                if (jObj != null && !jObj.isNull("name")) {
                    // Parsing happens on the worker thread and stores lastStat. The UI runnable
                    // then reads that static field rather than a local copy.
                    parseData(jObj);
                    if (fragment != null) {
                        fragment.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.drawScreen(lastStat, true);
                            }
                        });
                    }
                } else {
                    if (fragment != null) {
                        fragment.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.showError();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads one page of the user ranking, or the results of a text search. Page 0 and searches
     * replace lastRankStat; later pages are appended only when their first rank follows the last
     * cached rank.
     */
    public static void getRankSchweizList(final RanglistenSchweizFragment fragment, final String textSearch, final int pagePerson, final int sizePage) {
        Log.i("SRF", "RANKING USERS REQUEST!");
        Request request;
        // Paging is by offset: page 2 with a page size of 20 asks for offset=40&limit=20.
        if (textSearch.length() == 0) {
            request = new Request.Builder()
                    .addHeader(fragment.getString(R.string.headerName), fragment.getString(R.string.headerValue))
                    .addHeader("Accept", "application/json")
                    .url(fragment.getString(R.string.url) + "ranking/user?offset=" + (sizePage * pagePerson) + "&limit=" + sizePage)
                    .build();
        } else {
            // A search request carries no offset or limit. Uri.encode escapes the text, so a space
            // becomes %20.
            request = new Request.Builder()
                    .addHeader(fragment.getString(R.string.headerName), fragment.getString(R.string.headerValue))
                    .addHeader("Accept", "application/json")
                    .url(fragment.getString(R.string.url) + "ranking/user?search=" + Uri.encode(textSearch))
                    .build();
        }

        // Once the shared client exists, the context passed here no longer matters; only the first
        // caller's context was used to build it.
        getClient(fragment.getActivity()).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // isAdded guards the getActivity and getString calls, because the fragment may
                // have been detached while the request ran.
                if (fragment.isAdded()) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.onShowError(fragment.getString(R.string.error_msg));
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONArray jArray = null;
                try {
                    // Anything that is not a JSON array, such as an error object, leaves jArray
                    // null and leads to the error branch.
                    jArray = new JSONArray(response.body().string());
                } catch (JSONException e) {
                }
                final JSONArray finalJArray = jArray;
                if (finalJArray != null) {
                    if (fragment.isAdded()) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Parsing and merging run on the UI thread here, so the shared
                                // list is changed only on that thread.
                                ArrayList<RankCountryStats> list = parseRankData(finalJArray);
                                boolean isSearch = false;
                                if (textSearch.length() == 0) {
                                    // Page 0 replaces the cache, so a refresh throws away pages
                                    // loaded earlier.
                                    if (pagePerson == 0) {
                                        setLastRankStat(list);
                                    } else {
                                        // The rank of the last cached entry serves as the join
                                        // point for the new page.
                                        long lastVal = getLastRankStat().get(getLastRankStat().size() - 1).getRank();
                                        // The page is merged only when it continues the ranks
                                        // without a gap. A repeated or out-of-order page is
                                        // dropped, but the fragment is still notified below.
                                        if (!list.isEmpty() && list.get(0).getRank() == lastVal + 1) {
                                            // The insert index is the last rank, which equals the
                                            // list size when cached ranks run 1..n. For example,
                                            // with ranks 1 to 20 cached, a page starting at 21 is
                                            // inserted at indexes 20 to 39.
                                            int count = (int) lastVal;
                                            for (int i = 0; i < list.size(); i++) {
                                                getLastRankStat().add(count++, list.get(i));
                                            }
                                        }
                                    }
                                } else {
                                    // Search results replace the cache and are flagged, so the
                                    // fragment can tell them apart from a ranking page.
                                    setLastRankStat(list);
                                    isSearch = true;
                                }

                                fragment.onTaskCompleted(pagePerson, isSearch);
                            }
                        });
                    }
                } else {
                    if (fragment.isAdded()) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.onShowError(fragment.getString(R.string.error_msg));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads the full canton ranking, or a search over it, into lastKantoneStat; there is no
     * paging.
     */
    public static void getRankKantoneList(final RanglistenKantoneFragment fragment, final String textSearch) {
        Log.i("SRF", "RANKING KANTONE REQUEST!");
        Request request;
        if (textSearch.length() == 0) {
            request = new Request.Builder()
                    .addHeader(fragment.getString(R.string.headerName), fragment.getString(R.string.headerValue))
                    .addHeader("Accept", "application/json")
                    .url(fragment.getString(R.string.url) + "ranking/canton")
                    .build();
        } else {
            request = new Request.Builder()
                    .addHeader(fragment.getString(R.string.headerName), fragment.getString(R.string.headerValue))
                    .addHeader("Accept", "application/json")
                    .url(fragment.getString(R.string.url) + "ranking/canton?search=" + Uri.encode(textSearch))
                    .build();
        }

        getClient(fragment.getActivity()).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (fragment.isAdded()) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.onShowError(fragment.getString(R.string.error_msg));
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONArray jArray = null;
                try {
                    jArray = new JSONArray(response.body().string());
                } catch (JSONException e) {
                }
                if (jArray != null) {
                    // Unlike the user and group lists, this one is parsed and stored on the worker
                    // thread, before the isAdded check. The cache is therefore updated even when
                    // the fragment is gone.
                    setLastKantoneStat(parseRankKantoneData(jArray));
                    if (fragment.isAdded()) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.onTaskCompleted();
                            }
                        });
                    }
                } else {
                    if (fragment.isAdded()) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.onShowError(fragment.getString(R.string.error_msg));
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Group ranking counterpart of getRankSchweizList. It reports through an AdapterGruppeListener
     * and runs on a plain Activity instead of a fragment.
     */
    public static void getRankGruppeList(final Activity context, final AdapterGruppeListener listener, final String textSearch, final int pageGroup, final int sizePage) {
        Log.i("SRF", "RANKING GRUPPE REQUEST!");
        Request request;
        if (textSearch.length() == 0) {
            request = new Request.Builder()
                    .addHeader(context.getString(R.string.headerName), context.getString(R.string.headerValue))
                    .addHeader("Accept", "application/json")
                    .url(context.getString(R.string.url) + "ranking/group?offset=" + (sizePage * pageGroup) + "&limit=" + sizePage)
                    .build();
        } else {
            request = new Request.Builder()
                    .addHeader(context.getString(R.string.headerName), context.getString(R.string.headerValue))
                    .addHeader("Accept", "application/json")
                    .url(context.getString(R.string.url) + "ranking/group?search=" + Uri.encode(textSearch))
                    .build();
        }

        getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Unlike the fragment versions there is no isAdded check; the listener is called
                // whenever the activity reference is set.
                if (context != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.showError();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONArray jArray = null;
                try {
                    jArray = new JSONArray(response.body().string());
                } catch (JSONException e) {
                }
                final JSONArray finalJArray = jArray;
                if (finalJArray != null) {
                    if (context != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Parsed and merged on the UI thread, like the user ranking, so
                                // lastGruppeStat changes only there.
                                ArrayList<RankGruppeStats> list = parseRankGruppeData(finalJArray);
                                boolean isSearch = false;
                                if (textSearch.length() == 0) {
                                    if (pageGroup == 0) {
                                        setLastGruppeStat(list);
                                    } else {
                                        // Uses the same contiguity rule as the user list. If the
                                        // cached ranks are 1 to 10 and the page starts at 11, the
                                        // entries are inserted from index 10.
                                        long lastVal = getLastGruppeStat().get(getLastGruppeStat().size() - 1).getRank();
                                        if (!list.isEmpty() && list.get(0).getRank() == lastVal + 1) {
                                            int count = (int) lastVal;
                                            for (int i = 0; i < list.size(); i++) {
                                                getLastGruppeStat().add(count++, list.get(i));
                                            }
                                        }
                                    }
                                } else {
                                    // Search results replace the group cache outright.
                                    setLastGruppeStat(list);
                                    isSearch = true;
                                }

                                // The listener receives the requested page and the search flag,
                                // and reads the data back through getLastGruppeStat.
                                listener.onTaskCompleted(pageGroup, isSearch);
                            }
                        });
                    }
                } else {
                    if (context != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.showError();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Turns each element into a RankCountryStats, reading only keys that are present and not null.
     * A JSONException, for example an element that is not an object, stops the loop and returns
     * the entries built before it.
     */
    public static ArrayList<RankCountryStats> parseRankData(JSONArray jsonArray) {
        ArrayList<RankCountryStats> listRank = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObj = jsonArray.getJSONObject(i);
                RankCountryStats rankTemp = new RankCountryStats();

                if (isValid(jObj, "score")) {
                    rankTemp.setScore(jObj.getDouble("score"));
                }

                if (isValid(jObj, "ci")) {
                    rankTemp.setKanton(jObj.getString("ci"));
                }

                if (isValid(jObj, "dm")) {
                    rankTemp.setDistanceMeter(jObj.getLong("dm"));
                }

                if (isValid(jObj, "d")) {
                    rankTemp.setDate(jObj.getLong("d"));
                }

                // The value under "age" is read as an int and stored as the birth year, matching
                // the key doLogin sends the year under.
                if (isValid(jObj, "age")) {
                    rankTemp.setYearBirth(jObj.getInt("age"));
                }

                if (isValid(jObj, "rank")) {
                    rankTemp.setRank(jObj.getLong("rank"));
                }

                if (isValid(jObj, "sex")) {
                    rankTemp.setGender(jObj.getString("sex"));
                }

                if (isValid(jObj, "ui")) {
                    rankTemp.setUserId(jObj.getLong("ui"));
                }

                if (isValid(jObj, "name")) {
                    rankTemp.setName(jObj.getString("name"));
                }
                listRank.add(rankTemp);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listRank;
    }

    /**
     * Builds RankKantoneStats entries. Here "ci" is required: an element without it throws and
     * ends the list at the entries already parsed.
     */
    public static ArrayList<RankKantoneStats> parseRankKantoneData(JSONArray jsonArray) {

        ArrayList<RankKantoneStats> listRank = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObj = jsonArray.getJSONObject(i);
                RankKantoneStats rankKantoneTemp = new RankKantoneStats();

                rankKantoneTemp.setKanton(jObj.getString("ci"));

                if (isValid(jObj, "dm")) {
                    rankKantoneTemp.setDistanceMeter(jObj.getLong("dm"));
                }

                if (isValid(jObj, "score")) {
                    rankKantoneTemp.setScore(jObj.getDouble("score"));
                }

                if (isValid(jObj, "d")) {
                    rankKantoneTemp.setDate(jObj.getLong("d"));
                }

                if (isValid(jObj, "no_users")) {
                    rankKantoneTemp.setNo_users(jObj.getLong("no_users"));
                }

                if (isValid(jObj, "rank")) {
                    rankKantoneTemp.setRank(jObj.getLong("rank"));
                }

                // "adm" is read as a long and handed to setAdmin unchanged.
                if (isValid(jObj, "adm")) {
                    rankKantoneTemp.setAdmin(jObj.getLong("adm"));
                }

                listRank.add(rankKantoneTemp);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listRank;
    }

    /**
     * Builds RankGruppeStats entries. getGroup also uses it on a single object by wrapping that
     * object in a one-element array.
     */
    public static ArrayList<RankGruppeStats> parseRankGruppeData(JSONArray jsonArray) {

        ArrayList<RankGruppeStats> listRank = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObj = jsonArray.getJSONObject(i);
                RankGruppeStats rankTemp = new RankGruppeStats();

                if (isValid(jObj, "info")) {
                    rankTemp.setInfo(jObj.getString("info"));
                }

                if (isValid(jObj, "name")) {
                    rankTemp.setName(jObj.getString("name"));
                }

                if (isValid(jObj, "dm")) {
                    rankTemp.setDistanceMeter(jObj.getLong("dm"));
                }

                if (isValid(jObj, "d")) {
                    rankTemp.setDate(jObj.getLong("d"));
                }

                if (isValid(jObj, "score")) {
                    rankTemp.setScore(jObj.getDouble("score"));
                }

                if (isValid(jObj, "rank")) {
                    rankTemp.setRank(jObj.getLong("rank"));
                }

                if (isValid(jObj, "adm")) {
                    rankTemp.setAdmin(jObj.getLong("adm"));
                }

                if (isValid(jObj, "gi")) {
                    rankTemp.setGroupId(jObj.getLong("gi"));
                }

                if (isValid(jObj, "secret")) {
                    rankTemp.setSecret(jObj.getString("secret"));
                }

                if (isValid(jObj, "private")) {
                    // Only the integer 1 marks a group private; 0 or any other number gives false.
                    rankTemp.setPrivat(jObj.getInt("private") == 1);
                }

                listRank.add(rankTemp);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listRank;
    }

    public static void clearAllAsyncTasks() {
    }

    /**
     * Posts the user's own ids and the favourites stored in SQLite, then caches the favourite
     * users, favourite groups and global totals from one response.
     */
    public static void getFavoriteList(final FavoritenFragment fragment) {
        AsyncTask<String, Void, String> rankFavoritenListAT = new AsyncTask<String, Void, String>() {
            String jsonResponse = null;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected String doInBackground(String... textSearch) {
                String ret = null;
                try {
                    // User and group ids default to 0 when unset. getFavoritenRequest leaves out a
                    // group id of 0 but always sends the user id.
                    SharedPreferences sharedPreferences = fragment.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
                    long userId = sharedPreferences.getLong(LoginActivity.USERID, 0);
                    long groupId = sharedPreferences.getLong(LoginActivity.GROUPID, 0);

                    HttpRequest httpRequest = HttpRequest.post(fragment.getString(R.string.url) + "ranking/favourites");
                    httpRequest.accept("application/json");
                    httpRequest.contentType("application/json");
                    httpRequest.authorization(fragment.getString(R.string.headerValue));
                    // getFavoritenRequest reads SQLite, which happens here on the background
                    // thread.
                    httpRequest.send(getFavoritenRequest(userId, groupId, fragment));

                    jsonResponse = httpRequest.body();
                    JSONObject jObj = new JSONObject(jsonResponse);
                    // The response must contain "group", "user", "no_users" and "no_groups". If a
                    // later key is missing, the earlier setters have already replaced their caches
                    // before the exception makes the task fail.
                    setLastGruppeFavourites(parseRankGruppeData(jObj.getJSONArray("group")));
                    setLastUserFavourites(parseRankData(jObj.getJSONArray("user")));
                    setNumberUsers(jObj.getLong("no_users"));
                    setNumberGroups(jObj.getLong("no_groups"));
                    ret = "ok";
                } catch (Exception ex) {
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String s) {
                // The fragment is called without an isAdded check, so it must handle being
                // notified after it has gone away.
                if (s != null) {
                    fragment.onTaskCompleted();
                } else {
                    fragment.showError();
                }
            }
        };
        rankFavoritenListAT.execute();
    }

    /**
     * Builds {"user": [...], "group": [...]} with the own ids first. The "group" key is left out
     * when there is nothing to send.
     */
    private static String getFavoritenRequest(long myuserId, long mygroupId, Context mContext) {
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonArrayUser = new JSONArray();
            SQLiteController sqLiteController = new SQLiteController(mContext);
            ArrayList<RankCountryStats> listUser = sqLiteController.getAllPerson();

            //first add my user
            jsonArrayUser.put(myuserId);
            // Stored users are appended as they are; unlike the groups, a stored entry equal to
            // the user's own id is not filtered out.
            for (int i = 0 ; i < listUser.size() ; i++) {
                    jsonArrayUser.put(listUser.get(i).getUserId());
            }
            json.put("user", jsonArrayUser);

            JSONArray jsonArrayGroup = new JSONArray();
            ArrayList<RankGruppeStats> listGroup = sqLiteController.getAllGroups();

            //first, add my group:
            if (mygroupId != 0) {
                // A group id of 0 means no group, so it is not sent.
                jsonArrayGroup.put(mygroupId);
            }

            for (int i = 0 ; i < listGroup.size() ; i++) {
                long myId = listGroup.get(i).getGroupId(); //only if not already added
                // Skips the own group so it is not sent twice. If the own group is 7 and the
                // stored groups are 7 and 12, the array is [7,12].
                if (mygroupId != myId) {
                    jsonArrayGroup.put(myId);
                }
            }
            //the group list is only sent when it is not empty
            if (jsonArrayGroup.length() > 0) {
                // Without this check an empty array would be sent; as it is, a user with no groups
                // sends only the "user" key.
                json.put("group", jsonArrayGroup);
            }
        } catch (Exception ex) {
        }
        // If an exception occurs, whatever was put so far is still returned, possibly just "{}".
        return json.toString();
    }


    /**
     * Joins a group by PUT groups/{id}/user/{userId}, with the password in the body. The task
     * result tells success, a wrong password and other failures apart.
     */
    public static void joinGruppe(final Activity activity, final String groupId, final String password, final String groupTitle) {
        AsyncTask<String, Void, String> joinGruppeAT = new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected String doInBackground(String... params) {
                String ret = null;
                try {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
                    long userId = sharedPreferences.getLong(LoginActivity.USERID, 0);

                    // params[0] is the group id passed to execute below, so the order of the
                    // execute arguments matters.
                    HttpRequest httpRequest = HttpRequest.put(activity.getString(R.string.url) + "groups/" + params[0] + "/user/" + userId);
                    httpRequest.accept("application/json");
                    httpRequest.contentType("application/json");
                    httpRequest.authorization(activity.getString(R.string.headerValue));
                    // Sends {"secret": password}; params[1] is the password.
                    httpRequest.send(getGroupJoinerRequest(params));
                    //check error code here
                    int resCode = httpRequest.code();
                    // Only the status is read. 200 means joined, 400 means a wrong password, and
                    // any other status or an exception gives null.
                    if (resCode == 200) {
                        // The group counts as private when the password is not empty, so an open
                        // group joined with "" is stored as not private. Long.valueOf throws for a
                        // non-numeric id, which the catch turns into null.
                        saveGroupData(Long.valueOf(params[0]), groupTitle, !"".equals(password),password , activity);
                        ret = "ok";
                    } else if (resCode == 400) {
                        ret = "wrongpassword";
                    }
                } catch (Exception ex) {
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null) {
                    // A wrong password keeps the user on the same screen with a specific message;
                    // null falls through to the generic error.
                    if ("wrongpassword".equals(s)) {
                        ErrorMessager.getMessagerInstance(activity).showWrongPasswordMessage();
                    } else {
                        try {
                            // Raising the SQLiteController changed flag before the callback lets
                            // group-dependent screens know the stored data moved.
                            SQLiteController.setChanged(true);
                            // Only these two activity types get a completion callback; any other
                            // caller is left without one after a successful join.
                            if (activity instanceof GruppeInsertPassword) {
                                ((GruppeInsertPassword) activity).onTaskCompleted();
                            } else if (activity instanceof GruppeJoinConfirmation) {
                                ((GruppeJoinConfirmation) activity).onTaskCompleted();
                            }
                        } catch (Exception e) {
                        }
                    }
                } else {
                    ErrorMessager.getMessagerInstance(activity).showDoLoginErrorMessage();
                }
            }

            // Builds the join body from the execute arguments; a failing put still returns the
            // object built so far.
            public String getGroupJoinerRequest(String[] params) {
                JSONObject json = new JSONObject();
                try {
                    json.put("secret", params[1]);
                } catch (Exception e) {
                }

                return json.toString();
            }
        };
        // Argument order is fixed: the group id first, then the password, as doInBackground and
        // getGroupJoinerRequest index them.
        joinGruppeAT.execute(groupId, password);
    }

    /**
     * Creates a group by POST groups and, on a 201 answer, saves the id the server returns as the
     * user's group.
     */
    public static void createGruppe(final GruppeCreator activity, final String groupName, final String groupInfo, final String secret) {
        AsyncTask<String, Void, String> createGruppeAT = new AsyncTask<String, Void, String>() {
            String jsonResponse = null;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected String doInBackground(String... params) {
                String ret = null;
                try {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
                    long userId = sharedPreferences.getLong(LoginActivity.USERID, 0);

                    HttpRequest httpRequest = HttpRequest.post(activity.getString(R.string.url) + "groups");
                    httpRequest.accept("application/json");
                    httpRequest.contentType("application/json");
                    httpRequest.authorization(activity.getString(R.string.headerValue));
                    // The body carries the user id plus the name, info and secret passed to
                    // execute.
                    httpRequest.send(getGroupCreatorRequest(userId, params));
                    int resCode = httpRequest.code();
                    jsonResponse = httpRequest.body();
                    // The body is parsed before the status is checked, so a non-JSON body fails
                    // the task whatever the status is.
                    JSONObject jObj = new JSONObject(jsonResponse);

                    // Only 201 counts as created; any other status leaves ret null, even when the
                    // body parsed.
                    if (resCode == 201) {
                        long groupIdGiven = jObj.getLong("gi");
                        // The new group is marked private when a non-empty secret was set.
                        saveGroupData(groupIdGiven, groupName, !"".equals(secret),secret , activity);
                        ret = "ok";
                    }
                } catch (Exception ex) {
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null) {
                    try {
                        SQLiteController.setChanged(true);
                        activity.onTaskCompleted();
                    } catch (Exception e) {
                    }
                } else {
                    ErrorMessager.getMessagerInstance(activity).showDoLoginErrorMessage();
                }
            }

            // params must be name, info and secret in that order, as given to execute below.
            public String getGroupCreatorRequest(long userId, String[] params) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ui", userId);
                    json.put("name", params[0]);
                    json.put("info", params[1]);
                    json.put("secret", params[2]);
                } catch (Exception e) {
                }

                return json.toString();
            }
        };
        createGruppeAT.execute(groupName, groupInfo, secret);
    }

    /**
     * Loads one group's ranking entry and its member list from ranking/group/{id}, then hands both
     * to the fragment.
     */
    public static void getGroup(final GruppeFragment fragment, long groupId) {
        Log.i("SRF", "MEIN GRUPPE REQUEST!");
        Request request = new Request.Builder()
                .addHeader(fragment.getString(R.string.headerName), fragment.getString(R.string.headerValue))
                .addHeader("Accept", "application/json")
                .url(fragment.getString(R.string.url) + "ranking/group/" + groupId)
                .build();

        // No attach check is made here; each outcome calls the fragment on the UI thread.
        getClient(fragment).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                fragment.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.showRequestError();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(response.body().string());
                } catch (JSONException e) {
                }
                if (jObj != null) {
                    try {
                        // The "group" object is wrapped in a one-element array so
                        // parseRankGruppeData can be reused, and get(0) takes its single entry. A
                        // missing "group" key makes get throw, which leads to the error path.
                        final RankGruppeStats title = parseRankGruppeData(new JSONArray().put(jObj.get("group"))).get(0);
                        // A missing or non-array "user" throws as well. Both reads must succeed
                        // before onTaskCompleted is scheduled.
                        final ArrayList<RankCountryStats> list = parseRankData(jObj.getJSONArray("user"));
                        fragment.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.onTaskCompleted(title, list);
                            }
                        });
                    } catch (Exception ex) {
                        fragment.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.showRequestError();
                            }
                        });
                    }
                } else {
                    fragment.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.showRequestError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes the user from the stored group with a DELETE. On success it clears the local group
     * id and tells SoltelixSense there is no group.
     */
    public static void leaveGroup(final CustomPopup activity) {
        AsyncTask<String, Void, String> leaveGroupAT = new AsyncTask<String, Void, String>() {
            String jsonResponse = null;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected String doInBackground(String... params) {
                String ret = null;
                try {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
                    long userId = sharedPreferences.getLong(LoginActivity.USERID, 0);
                    long groupId = sharedPreferences.getLong(LoginActivity.GROUPID, 0);

                    // Both ids come from preferences. With no group stored, groupId is 0 and the
                    // URL targets groups/0.
                    HttpRequest httpRequest = HttpRequest.delete(activity.getString(R.string.url) + "groups/" + groupId + "/user/" + userId);
                    httpRequest.accept("application/json");
                    httpRequest.authorization(activity.getString(R.string.headerValue));
                    // Only a 200 counts as success. Another status or an exception, such as a
                    // failed connection, yields null.
                    jsonResponse = httpRequest.body();
                    if (httpRequest.code() == 200) {
                        ret = "ok";
                    }
                } catch (Exception ex) {
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String s) {
                // Local state changes only after the server accepted the delete, so a failed call
                // leaves the user in the group locally.
                if (s != null) {
                    try {
                        //remove the group from preferences
                        SharedPreferences sharedpreferences = activity.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        // Only GROUPID is removed; the title, private flag and password stay.
                        // isMyGroupId checks contains, so it returns false afterwards.
                        editor.remove(LoginActivity.GROUPID);
                        editor.commit();
                        // Resets "gi" to 0, the same value login uses for no group.
                        SoltelixSense.putExtra(activity, "gi", 0);
                        SQLiteController.setChanged(true);
                        ErrorMessager.configAction();
                    } catch (Exception e) {
                    }
                } else {
                    //unexpected error
                    ErrorMessager.getMessagerInstance(activity).showDoLoginErrorMessage();
                }
            }
        };
        leaveGroupAT.execute();
    }

    //validate jsonObejct
    private static boolean isValid(JSONObject jObj, String field) {
        // True only when the key exists and is not JSON null. The typed getter can still throw if
        // the value has the wrong type.
        return !jObj.isNull(field);
    }

    //check for existing user id in prefs
    public static boolean isMyUserId(long userId, Context mContext) {
        // The contains check matters: without it, the default of 0 would make isMyUserId(0) true
        // before any login.
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);

        if (sharedpreferences.contains(LoginActivity.USERID)) {
            if (userId == sharedpreferences.getLong(LoginActivity.USERID, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares with the canton of the last parsed stats, ignoring case. It is false until
     * getUserStats has parsed a response, and false when that Stat has no canton.
     */
    public static boolean isMyKantonId(String kantonId) {
        if (ConnectionController.getLastStat() != null) {
            return kantonId.equalsIgnoreCase(ConnectionController.getLastStat().getKanton());
        } else {
            return false;
        }
    }

    //check for existing group in prefs
    public static boolean isMyGroupId(long groupId, Context mContext) {
        // Same contains guard as isMyUserId. After leaveGroup removes GROUPID, every id gives
        // false.
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
        if (sharedpreferences.contains(LoginActivity.GROUPID)) {
            if (groupId == sharedpreferences.getLong(LoginActivity.GROUPID, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Response cache in the "responses" folder under the app cache dir, capped at 10 * 1024 * 1024
     * = 10,485,760 bytes.
     */
    private static Cache getCacheFile(Context mContext) {
        // Set cache size and handler for responses
        File httpCacheDirectory = new File(mContext.getCacheDir(), "responses");
        return new Cache(httpCacheDirectory, 10 * 1024 * 1024);
    }

    /**
     * Shared OkHttp client, built on first use. The application context of that first call is
     * kept by the interceptor for all later network checks.
     */
    private static OkHttpClient getClient(final Context mContext) {

        // Built once; later calls return the same client whatever context they pass.
        if (client == null) {
            client = new OkHttpClient();
            // The interceptor keeps the application context rather than the caller's activity, so
            // it stays usable after that activity ends.
            final Context appContext = mContext.getApplicationContext();

            Cache cache = getCacheFile(mContext);
            client.setCache(cache);

            // An application interceptor runs before OkHttp's cache lookup, so the header
            // rewritten here decides whether the network is tried.
            client.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();

                    // Offline: answer from the cache
                    if (!NetworkUtil.isNetworkAvailable(appContext)) {
                        // 60 * 60 * 24 * 28 = 2,419,200 seconds.
                        int maxStale = 60 * 60 * 24 * 28; //4 weeks
                        Log.i("SRF", "NOT CONNECTING: CACHE-CONTROL");
                        // header replaces any Cache-Control already present. With only-if-cached,
                        // OkHttp never touches the network: it serves a cached response that is
                        // stale by up to four weeks, or answers 504 when none fits.
                        request = request.newBuilder()
                                .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                                .build();
                    }
                    // When online, the request passes through unchanged and the normal cache rules
                    // apply.
                    return chain.proceed(request);
                }
            });
        }

        return client;
    }

    /**
     * Deletes the account on the server. Only on a 200 does it wipe the local preferences, the
     * SQLite tables and the SoltelixSense data, then finish the popup and restart the app.
     */
    public static void cleanProfileData(final CustomPopup activity) {
        Log.i("SRF", "CLEANING PROFILE DATA!");
        final SharedPreferences sharedPreferences = activity.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
        // The id is read before the request. If no login was saved, users/0 is deleted.
        long userId = sharedPreferences.getLong(LoginActivity.USERID, 0);

        // The request sends no Accept header, because only the status code is used.
        Request request = new Request.Builder()
                .delete()
                .addHeader(activity.getString(R.string.headerName), activity.getString(R.string.headerValue))
                .url(activity.getString(R.string.url) + "users/" + userId)
                .build();

        getClient(activity).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure shows the same message as a refused delete.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorMessager.getMessagerInstance(activity).showCantCleanProfileErrorMessage();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is closed at once because it is never read.
                response.body().close();
                if (response.code() == 200) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
                    // clear removes every key in this preferences file, including the user and
                    // group ids.
                    sharedPreferences.edit().clear().commit();

                    SharedPreferences.Editor editor = activity.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE).edit();
                    // Written after the clear, so "appVersionKey" with the value 16 is the one
                    // entry left in the file.
                    editor.putInt("appVersionKey", 16);
                    editor.commit();

                    //delete tables
                    SQLiteController sqLiteController = new SQLiteController(activity);
                    // Runs on the OkHttp worker thread, like the preference and SoltelixSense
                    // wipes, so none of it blocks the UI.
                    sqLiteController.destroyTables();

                    //delete soltelix Sense data
                    SoltelixSense.factoryReset(activity);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Finishing and restarting run on the UI thread after all local data
                            // is gone, so the restarted app starts logged out.
                            activity.finish();
                            ErrorMessager.restartApp();
                        }
                    });

                } else {
                    // Any status other than 200 keeps all local data and shows the same message as
                    // a network failure.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ErrorMessager.getMessagerInstance(activity).showCantCleanProfileErrorMessage();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fire-and-forget GET. Its result is not reported to anyone: onPostExecute does nothing.
     */
    public static void pingNetAudit() {
        AsyncTask<String, Void, String> networkPingAT = new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected String doInBackground(String... params) {
                String ret = null;
                try {
                    // Calling code() makes the request run and waits for the status. The status is
                    // thrown away and any exception is swallowed.
                    HttpRequest.get("http://audit.example/cgi-bin/ivw/CP/apps/sampleapp/android/phone").code();
                    ret = "ok";

                } catch (Exception ex) {
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String s) {
            }
        };
        networkPingAT.execute();
    }

    /**
     * Drops every cached result so screens reload from the network. numberUsers, numberGroups and
     * the shared client are kept.
     */
    public static void cleanLists() {
        lastStat = null;
        lastRankStat = null;
        lastKantoneStat = null;
        lastGruppeStat = null;
        lastUserFavourites = null;
        lastGruppeFavourites = null;
    }
}

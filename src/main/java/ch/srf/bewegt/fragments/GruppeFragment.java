/*
 * drawScreen reads the saved group id and picks one of two requests. Either it loads the group and
 * its members, or it loads the first block of groups and sets a scroll listener for later blocks.
 * Each request answers through its own onTaskCompleted overload, and both drop any answer that no
 * longer fits the current groupId. onCreate draws once. onResume draws again only when
 * SQLiteController's static flag is set, and clears that flag first. Both failure callbacks open
 * the same dismiss-only popup.
 */
package ch.srf.bewegt.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.LoginActivity;
import ch.srf.bewegt.adapters.CustomGruppeAdapter;
import ch.srf.bewegt.adapters.CustomSchweizAdapter;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.custom.CustomPopup;
import ch.srf.bewegt.entities.RankCountryStats;
import ch.srf.bewegt.entities.RankGruppeStats;
import ch.srf.bewegt.gruppeManagement.GruppeConfiguration;
import ch.srf.bewegt.gruppeManagement.GruppeCreator;
import ch.srf.bewegt.helpers.DrawerManager;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.helpers.SQLiteController;
import ch.srf.bewegt.helpers.comScoreHelper;
import ch.srf.bewegt.listeners.AdapterGruppeListener;
import ch.srf.bewegt.listeners.AdapterMeinGruppeListener;
import ch.srf.bewegt.listeners.EndlessScrollListener;

import com.comscore.instrumentation.InstrumentedActivity;

import java.util.ArrayList;

/**
 * With a saved group: its entry, its members and the way to its settings. Without: the groups to
 * join, loaded in blocks of 50, and the way to create one. Joining, creating and leaving set
 * SQLiteController's changed flag, on which the screen is loaded again.
 */
public class GruppeFragment extends InstrumentedActivity implements AdapterMeinGruppeListener, AdapterGruppeListener {

	/**
	 * EndlessScrollListener asks for page rows/50 once the list holds a multiple of its own 50
	 * rows, so this block size has to match it, or requested pages would overlap or leave gaps.
	 */
	private static final int PAGE_SIZE = 50;
	private ListView listView;
	/**
	 * Stays null until the first block of groups arrives, so that block builds the adapter and
	 * later blocks only refresh it.
	 */
	private CustomGruppeAdapter gruppeAdapter;
	/**
	 * 0 means no saved group. It is read again on every drawScreen, and the callbacks compare
	 * against it to discard answers meant for the other mode.
	 */
	private long groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gruppe_screen);
		Typeface tfRegular = FontHelper.setTypeface(this, FontHelper.FONT_REGULAR);
		((TextView) findViewById(R.id.gruppe_name)).setTypeface(FontHelper.setTypeface(this, FontHelper.FONT_MEDIUM));
		((TextView) findViewById(R.id.gruppe_info)).setTypeface(tfRegular);
		((TextView) findViewById(R.id.gruppe_stats)).setTypeface(tfRegular);
		((TextView) findViewById(R.id.gruppe_action)).setTypeface(tfRegular);
		listView = (ListView) findViewById(R.id.gruppe_list);
		drawScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before drawing so that a single change triggers a single reload, not
		// one on every later resume.
		if (SQLiteController.isChanged()) {
			SQLiteController.setChanged(false);
			drawScreen();
		}
		comScoreHelper.getInstance().setSrg_n1("Gruppe");
	}

	private void drawScreen() {
		// With no group saved, the preference default of 0 selects the list of groups to join.
		groupId = getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE).getLong(LoginActivity.GROUPID, 0);
		// The header and the old adapter are cleared before loading, so the previous mode's data
		// is not shown while the new request runs. A null adapter also makes the next block start
		// a fresh one.
		findViewById(R.id.gruppe_header).setVisibility(View.GONE);
		gruppeAdapter = null;
		listView.setAdapter(null);
		if (groupId != 0) {
			((TextView) findViewById(R.id.gruppe_action)).setText(R.string.tab_gruppe_config);
			// In member mode the list is not paged, so scrolling to its end must not ask for more
			// groups.
			listView.setOnScrollListener(null);
			ConnectionController.getGroup(this, groupId);
		} else {
			((TextView) findViewById(R.id.gruppe_action)).setText(R.string.tab_gruppe_create);
			// Weitere Gruppen laden, sobald das Ende der Liste erreicht wird
			listView.setOnScrollListener(new EndlessScrollListener() {
				@Override
				public void onLoadMore(int page, int totalItemsCount) {
					// After one full block of 50 rows the listener passes page 1, after 100 rows
					// page 2, each of PAGE_SIZE rows.
					ConnectionController.getRankGruppeList(GruppeFragment.this, GruppeFragment.this, "", page, PAGE_SIZE);
				}
			});
			// The first block is page 0, and scrolling asks for the pages that follow.
			ConnectionController.getRankGruppeList(this, this, "", 0, PAGE_SIZE);
		}
	}

	/**
	 * Set in the layout as the onClick handler of the action button.
	 */
	public void gruppeAction(View v) {
		// The target depends on the groupId read at the last draw, not on the current preference.
		startActivity(new Intent(this, groupId != 0 ? GruppeConfiguration.class : GruppeCreator.class));
	}

	/** The saved group's entry and members (ConnectionController.getGroup) */
	@Override
	public void onTaskCompleted(RankGruppeStats myGroup, ArrayList<RankCountryStats> members) {
		// An answer from before the group was left
		if (groupId == 0) {
			return;
		}
		findViewById(R.id.gruppe_header).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.gruppe_name)).setText(myGroup.getRank() + ". " + DrawerManager.parseText(myGroup.getName()));
		((TextView) findViewById(R.id.gruppe_info)).setText(myGroup.getInfo());
		((TextView) findViewById(R.id.gruppe_stats)).setText("\u00D8 " + DrawerManager.convertMeterToKm(myGroup.getAdmin())
				+ " (" + DrawerManager.convertMeterToKm(myGroup.getDistanceMeter()) + ")");
		listView.setAdapter(new CustomSchweizAdapter(this, members, getResources()));
	}

	/** A block of the group list (ConnectionController.getRankGruppeList) */
	@Override
	public void onTaskCompleted(int groupPage, boolean active) {
		// An answer from before a group was joined
		if (groupId != 0) {
			return;
		}
		// The first block after a redraw builds the adapter, and each later block passes the whole
		// latest list to refreshData.
		if (gruppeAdapter == null) {
			gruppeAdapter = new CustomGruppeAdapter(this, ConnectionController.getLastGruppeStat(), getResources());
			listView.setAdapter(gruppeAdapter);
		} else {
			gruppeAdapter.refreshData(ConnectionController.getLastGruppeStat());
		}
	}

	@Override
	public void showRequestError() {
		// A failed group-list request gets the same popup as any other error.
		showError();
	}

	@Override
	public void showError() {
		Intent intent = new Intent(this, CustomPopup.class);
		intent.putExtra("popup_title", getString(R.string.error_title));
		intent.putExtra("popup_msg", getString(R.string.error_msg));
		intent.putExtra("popup_onlyDismiss", true);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back is handled by the parent activity that holds the tabs.
		getParent().onBackPressed();
	}
}

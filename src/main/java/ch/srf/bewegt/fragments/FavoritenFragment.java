package ch.srf.bewegt.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.adapters.CustomFavoritenAdapter;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.custom.CustomPopup;
import ch.srf.bewegt.helpers.comScoreHelper;
import ch.srf.bewegt.listeners.AdapterFavoritenListener;

import com.comscore.instrumentation.InstrumentedActivity;

import eth.srf.ch.srfmobile.listeners.RefreshFavListener;

/**
 * The own user and group and the saved favourites, loaded on every resume and on a swipe down.
 * Deleting a favourite (ErrorMessager.favoritenAction) loads the list again through refreshData.
 */
public class FavoritenFragment extends InstrumentedActivity implements AdapterFavoritenListener,
		RefreshFavListener, SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout swipeLayout;
	private ListView listView;
	/**
	 * Set while the error popup is shown, so closing it does not load (and fail) again at once.
	 */
	private boolean errorShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoriten_screen);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.favoriten_swipe);
		swipeLayout.setOnRefreshListener(this);
		listView = (ListView) findViewById(R.id.favoriten_list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (errorShown) {
			errorShown = false;
		} else {
			refreshData();
		}
		comScoreHelper.getInstance().setSrg_n1("Favoriten");
	}

	/** Loads the favourites again; the answer arrives in onTaskCompleted or showError */
	public void refreshData() {
		ConnectionController.getFavoriteList(this);
	}

	@Override
	public void onRefresh() {
		refreshData();
	}

	@Override
	public void onTaskCompleted() {
		swipeLayout.setRefreshing(false);
		// A new adapter each time: it sorts by rank, and the number of row types may change
		listView.setAdapter(new CustomFavoritenAdapter(this, ConnectionController.getLastUserFavourites(),
				ConnectionController.getLastGruppeFavourites()));
	}

	@Override
	public void showError() {
		swipeLayout.setRefreshing(false);
		errorShown = true;
		Intent intent = new Intent(this, CustomPopup.class);
		intent.putExtra("popup_title", getString(R.string.error_title));
		intent.putExtra("popup_msg", getString(R.string.error_msg));
		intent.putExtra("popup_onlyDismiss", true);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}

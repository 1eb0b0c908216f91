/*
 * Shows the canton ranking in a pull-to-refresh list, filled from the last result held by
 * ConnectionController and searchable through the activity's search bar. The fragment requests the
 * list in onCreate, on swipe and on each search, and the answer arrives through onTaskCompleted,
 * which rebuilds the adapter from getLastKantoneStat, or through onShowError. The whole list comes
 * from one request, so there is no scroll paging, and the loading footer is removed once an
 * adapter holds data. onResume takes over the shared search bar and cancel button each time the
 * fragment is shown, and onPause removes its text watcher.
 */
package ch.srf.bewegt.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.adapters.CustomKantoneAdapter;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.custom.CustomPopup;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.helpers.comScoreHelper;
import ch.srf.bewegt.listeners.AdapterKantoneListener;

public class RanglistenKantoneFragment extends Fragment implements AdapterKantoneListener, TextView.OnEditorActionListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	private ListView listView;
	private EditText searchEditText;
	private ImageButton cancelButton;
	private CustomKantoneAdapter adapter;
	private SwipeRefreshLayout swipeLayout;
	private View footerView;
	private TextWatcher searchWatcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The empty query requests the unfiltered list; its result reaches onTaskCompleted.
		ConnectionController.getRankKantoneList(this, "");

		footerView = getLayoutInflater(savedInstanceState).inflate(R.layout.list_loading_footer, null);
		final TextView loadingText = (TextView) footerView.findViewById(R.id.list_loadingtext);
		loadingText.setText(getString(R.string.loadingmessage));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		swipeLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.ranglisten_list, container, false);
		swipeLayout.setOnRefreshListener(this);
		listView = (ListView) swipeLayout.findViewById(R.id.listView);
		// ListView before API 19 accepts footers only before setAdapter, so the footer is added
		// first.
		listView.addFooterView(footerView, null, true);

		// A result cached from an earlier load fills the list at once; otherwise the list shows
		// only the loading footer until onTaskCompleted.
		if (ConnectionController.getLastKantoneStat() != null) {
			adapter = new CustomKantoneAdapter(getActivity(), ConnectionController.getLastKantoneStat(), this.getResources());
			listView.setAdapter(adapter);

		} else {
			listView.setAdapter(null);
		}

		// Comscore
		comScoreHelper.getInstance().setSrg_n2("Kantone");

		return swipeLayout;
	}

	public void onTaskCompleted() {
		if (isAdded()) {
			refreshData();
			swipeLayout.setRefreshing(false);

			// Each completed load installs a new adapter built from the latest result, which also
			// covers the first load, when refreshData finds no adapter to update.
			adapter = new CustomKantoneAdapter(getActivity(), ConnectionController.getLastKantoneStat(), this.getResources());
			listView.setAdapter(adapter);
			listView.removeFooterView(footerView);
		}
	}

	/**
	 * Stops the refresh spinner and shows the message in a popup activity that offers only a
	 * dismiss action.
	 */
	public void onShowError(String errorMsg) {
		if (isAdded()) {
			swipeLayout.setRefreshing(false);

			// show error message
			Intent intent = new Intent(getActivity(), CustomPopup.class);
			intent.putExtra("popup_title", getString(R.string.error_title));
			intent.putExtra("popup_msg", errorMsg);
			intent.putExtra("popup_onlyDismiss", true);
			startActivity(intent);
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The search bar and cancel button belong to the activity, so each resume sets the hint,
		// font, listeners and empty text for this list again.
		searchEditText = (EditText) getActivity().findViewById(R.id.search_bar);

		View.OnFocusChangeListener ofcListener = new CustomKeyboardFocusListener();
		searchEditText.setText("");
		searchEditText.setTypeface(FontHelper.setTypeface(getActivity(), FontHelper.FONT_REGULAR));
		searchEditText.setHint(R.string.rank_hint_kanton);
		searchEditText.setOnFocusChangeListener(ofcListener);
		// Shows the cancel icon while text is present and the search icon when it is empty,
		// matching the two branches of onClick.
		searchWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					cancelButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel));
				} else {
					cancelButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_suche));
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};
		searchEditText.addTextChangedListener(searchWatcher);
		searchEditText.setOnEditorActionListener(this);
		searchEditText.setClickable(true);
		searchEditText.setEnabled(true);
		searchEditText.setFocusable(true);

		cancelButton = (ImageButton) getActivity().findViewById(R.id.cancel_button);
		cancelButton.setEnabled(true);
		cancelButton.setOnClickListener(this);

		ConnectionController.clearAllAsyncTasks();
		refreshData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The shared search bar keeps only the shown list's watcher; onResume adds it again.
		searchEditText.removeTextChangedListener(searchWatcher);
	}

	/** update Data in List View **/
	public void refreshData() {
		// Does nothing until an adapter exists; onCreateView and onTaskCompleted create it.
		if (adapter != null) {
			adapter.refreshData(ConnectionController.getLastKantoneStat());
			listView.removeFooterView(footerView);
		}

	}

	/** SwipeRefreshLayout: reloads the list **/
	public void onRefresh() {
		// Clearing the text also fires the watcher, which resets the button to the search icon.
		ConnectionController.getRankKantoneList(this, "");
		searchEditText.setText("");
	}

	/** Hides the Keyboard **/
	private void hideSoftKeyboard(Activity activity, View view) {
		// getActivity() returns null while the fragment is detached, so the keyboard call is
		// skipped then.
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/** Show the Keyboard **/
	private void showSoftKeyboard(Activity activity, View view) {
		if (activity != null) {
			InputMethodManager imm =
					(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, 0);
		}
	}

	/** Hides the Keyboard and starts the search on the search or enter key **/
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// A null event comes from a soft keyboard editor action; for hardware keys only the down
		// press counts, so one Enter starts one search, not two.
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				
				// hideSoftKeyboard
				hideSoftKeyboard(getActivity(), searchEditText);
				
				ConnectionController.getRankKantoneList(this, searchEditText.getText().toString());
				
				
				handled = true;
			}
		}

		return handled;
	}

	/** OnClickListener for SearchButton **/
	public void onClick(View v) {
		if (searchEditText.getText().length() > 0) {
			searchEditText.setText("");
			cancelButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_suche));
			hideSoftKeyboard(getActivity(), searchEditText);
			// The field was cleared just above, so this sends an empty query and reloads the
			// unfiltered list.
			ConnectionController.getRankKantoneList(this, searchEditText.getText().toString());	
            comScoreHelper.getInstance().setSrg_n2("Suche Kantone");		
		} else {
			// With no text, the button acts as the search button and opens the keyboard on the
			// search bar.
			showSoftKeyboard(getActivity(), searchEditText);
		}
	}

	/**
	 * Closes the keyboard when the search bar loses focus to another view.
	 */
	private class CustomKeyboardFocusListener implements View.OnFocusChangeListener {
		
		public void onFocusChange(View v, boolean hasFocus) {
			if (v.getId() == R.id.search_bar) {
				// hide keyboard
				if (!hasFocus) {
					hideSoftKeyboard(getActivity(), v);
				}
			}
		}
	}
}

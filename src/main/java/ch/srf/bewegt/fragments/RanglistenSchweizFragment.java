package ch.srf.bewegt.fragments;

import android.app.Activity;
import android.content.Context;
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
import ch.srf.bewegt.adapters.CustomSchweizAdapter;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.helpers.comScoreHelper;
import ch.srf.bewegt.listeners.AdapterSchweizListener;
import ch.srf.bewegt.listeners.EndlessScrollListener;

/**
 * Ranking list of persons across the country, loaded in blocks of 50 rows. The search bar and
 * cancel button belong to the host activity. Finished loads arrive through onTaskCompleted.
 */
public class RanglistenSchweizFragment extends Fragment implements AdapterSchweizListener, View.OnClickListener, TextView.OnEditorActionListener, SwipeRefreshLayout.OnRefreshListener {

	private ListView listView;
	private EditText searchEditText;
	private ImageButton cancelButton;

	private CustomSchweizAdapter adapter;
	private SwipeRefreshLayout swipeLayout;

	private View footerView;
	private TextWatcher searchWatcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The footer is inflated once so the same view can be added and removed across view
		// recreations and loads.
		footerView = getLayoutInflater(savedInstanceState)
				.inflate(R.layout.list_loading_footer, null);
		final TextView loadingText = (TextView) footerView
				.findViewById(R.id.list_loadingtext);
		loadingText.setText(getString(R.string.loadingmessage));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		swipeLayout = (SwipeRefreshLayout) inflater.inflate(
				R.layout.ranglisten_list, container, false);
		swipeLayout.setOnRefreshListener(this);
		listView = (ListView) swipeLayout.findViewById(R.id.listView);
		// The footer is added before setAdapter because older Android releases throw when a footer
		// is added after the adapter is set.
		listView.addFooterView(footerView);

		if (ConnectionController.getLastRankStat() != null) {
			adapter = new CustomSchweizAdapter(getActivity(),
					ConnectionController.getLastRankStat(), this.getResources());
			listView.setAdapter(adapter);

		} else {
			listView.setAdapter(null);
		}

		// add OnScrollListener
		listView.setOnScrollListener(new EndlessScrollListener() {

			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// Each arriving page removes the footer, so it is added again only while another
				// page is loading.
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView);
				}
				customLoadMoreDataFromApi(page);
			}

		});

		// Comscore
		comScoreHelper.getInstance().setSrg_n2(
				"Schweiz");

		return swipeLayout;
	}

	public void onTaskCompleted(int pageCount, boolean isSearch) {
		// Results can arrive after the fragment was detached, when the activity and resources are
		// no longer available.
		if (isAdded()) {
			if (!isSearch) {
				refreshData();
				swipeLayout.setRefreshing(false);

				// pageCount 0 means the first block was loaded, so the list returns to the top, and a
				// new scroll listener replaces the one dropped after a search, so paging of the
				// unfiltered list resumes. After a later page the listener in place keeps its count,
				// so an empty last page asks for no more.
				if (pageCount == 0) {
					listView.setOnScrollListener(new EndlessScrollListener() {
						@Override
						public void onLoadMore(int page, int totalItemsCount) {
							if (listView.getFooterViewsCount() == 0) {
								listView.addFooterView(footerView);
							}
							customLoadMoreDataFromApi(page);
						}
					});
					listView.setSelection(0);
				}

			} else {
				// Search results are shown as one block, in a new adapter if no list was loaded
				// before. Without a scroll listener, scrolling cannot append unfiltered pages to
				// them.
				refreshData();
				listView.setSelection(0);

				// remove onScrollListener
				listView.setOnScrollListener(null);
			}

		}
	}

	public void onShowError(String errorMsg) {

	}

	@Override
	public void onResume() {
		super.onResume();
		customLoadMoreDataFromApi(0);

		// The search bar and cancel button are shared with the other ranking fragments, so every
		// resume resets their text, hint, font and listeners for this list.
		searchEditText = (EditText) getActivity().findViewById(R.id.search_bar);

		View.OnFocusChangeListener ofcListener = new CustomKeyboardFocusListener();
		searchEditText.setText("");
		searchEditText.setOnFocusChangeListener(ofcListener);
		searchEditText.setTypeface(FontHelper.setTypeface(getActivity(),
				FontHelper.FONT_REGULAR));
		searchEditText.setHint(R.string.rank_hint_person);
		searchWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					cancelButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_cancel));
				} else {
					cancelButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_suche));
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};
		searchEditText.addTextChangedListener(searchWatcher);
		searchEditText.setOnEditorActionListener(this);
		searchEditText.setClickable(true);
		searchEditText.setEnabled(true);
		searchEditText.setFocusable(true);

		cancelButton = (ImageButton) getActivity().findViewById(
				R.id.cancel_button);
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
		// An existing adapter only gets new data. The adapter is created the first time cached
		// data exists. The loading footer is removed in both cases.
		if (adapter != null) {
			adapter.setNewData(ConnectionController.getLastRankStat());
			listView.removeFooterView(footerView);
		} else {
			if (ConnectionController.getLastRankStat() != null) {
				adapter = new CustomSchweizAdapter(getActivity(),
						ConnectionController.getLastRankStat(),
						this.getResources());
				listView.setAdapter(adapter);
				listView.removeFooterView(footerView);
			}
		}
	}

	/** OnClickListener for SearchButton **/
	public void onClick(View v) {
		// With text present the button acts as cancel. The text is cleared first, so the request
		// runs with an empty query and reloads the first 50 unfiltered rows.
		if (searchEditText.getText().length() > 0) {
			searchEditText.setText("");
			cancelButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_suche));
			listView.setSelection(0);
			hideSoftKeyboard(getActivity(), searchEditText);
			ConnectionController.getRankSchweizList(this,
					searchEditText.getText().toString(), 0, 50);
			comScoreHelper.getInstance().setSrg_n2(
					"Suche Schweiz");
		} else {
			showSoftKeyboard(getActivity(), searchEditText);
		}
	}

	/** Hides the Keyboard and starts the search on the search or enter key **/
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// event is null when the soft keyboard's action button fires. For hardware keys only
		// ACTION_DOWN is handled, so Enter does not search twice.
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null
					|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				hideSoftKeyboard(getActivity(), searchEditText);
				ConnectionController.getRankSchweizList(this,
						searchEditText.getText().toString(), 0, 50);
				handled = true;
			}
		}

		return handled;
	}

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

	/** Hides the Keyboard **/
	private void hideSoftKeyboard(Activity activity, View view) {
		// activity is null once the fragment is detached, and nothing is done then.
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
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

	/** SwipeRefreshLayout: reloads the list **/
	public void onRefresh() {
		customLoadMoreDataFromApi(0);
		searchEditText.setText("");
	}

	/** Loads the given block of the unfiltered list **/
	public void customLoadMoreDataFromApi(int start) {
		// An empty query requests the unfiltered list, and 50 is the block size, so block 1 starts
		// at row 50.
		ConnectionController.getRankSchweizList(this, "", start, 50);
	}
}

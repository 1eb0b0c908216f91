package ch.srf.bewegt.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.helpers.comScoreHelper;

/**
 * Rankings of persons, cantons and groups. The shown list is a support fragment; the search bar
 * (R.id.search_bar) and its button (R.id.cancel_button) belong to this activity and are looked
 * up by each list fragment.
 */
public class RanglistenFragment extends FragmentActivity implements View.OnClickListener {

	private static final int[] TABS = { R.id.ranglisten_tab_schweiz, R.id.ranglisten_tab_kantone,
			R.id.ranglisten_tab_gruppen };
	private final Fragment[] lists = new Fragment[TABS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranglisten_screen);
		((EditText) findViewById(R.id.search_bar)).setTypeface(FontHelper.setTypeface(this, FontHelper.FONT_REGULAR));
		for (int tab : TABS) {
			TextView tabView = (TextView) findViewById(tab);
			tabView.setTypeface(FontHelper.setTypeface(this, FontHelper.FONT_MEDIUM));
			tabView.setOnClickListener(this);
		}
		showList(R.id.ranglisten_tab_schweiz);
	}

	@Override
	protected void onResume() {
		super.onResume();
		comScoreHelper.getInstance().setSrg_n1("Ranglisten");
	}

	@Override
	public void onClick(View v) {
		showList(v.getId());
	}

	/**
	 * Shows the list of the given tab and detaches the one shown before. The lists stay in the
	 * fragment manager, because each one leaves its text watcher on the shared search bar.
	 */
	private void showList(int tabId) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < TABS.length; i++) {
			findViewById(TABS[i]).setBackgroundResource(TABS[i] == tabId ? R.color.white : R.color.background_darker);
			if (TABS[i] == tabId && lists[i] == null) {
				lists[i] = i == 0 ? new RanglistenSchweizFragment() : i == 1 ? new RanglistenKantoneFragment() : new RanglistenGruppenFragment();
				transaction.add(R.id.ranglisten_content, lists[i]);
			} else if (TABS[i] == tabId) {
				transaction.attach(lists[i]);
			} else if (lists[i] != null && !lists[i].isDetached()) {
				transaction.detach(lists[i]);
			}
		}
		transaction.commit();
	}

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}

/*
 * Hosts the app's five main screens as tabs, each tab starting its own activity through an Intent,
 * and rewrites the shared title bar whenever the selected tab changes. onCreate stores the running
 * instance in a static field, sets the layout and registers the tab-change listener before
 * createTagToolbar adds the tabs, whose indicator views come from getTabIndicator. The listener
 * matches the tab id, which is the same resource string the tab was created with, and calls one
 * build...Title method. That method sets the title text and shows, hides or rewires the left and
 * right title icons. getListColors is a static, lazily built cache that depends on the stored
 * instance.
 */
package ch.srf.bewegt.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.fragments.AktivitatFragment;
import ch.srf.bewegt.fragments.FavoritenFragment;
import ch.srf.bewegt.fragments.GruppeFragment;
import ch.srf.bewegt.fragments.RanglistenFragment;
import ch.srf.bewegt.fragments.VeloFragment;
import ch.srf.bewegt.helpers.DrawerManager;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.helpers.SharingContentManager;

import com.comscore.instrumentation.InstrumentedTabActivity;

import java.util.HashMap;

/**
 * Main Klasse
 * 
 */
@SuppressWarnings("deprecation")
public class MainActivity extends InstrumentedTabActivity {

	private TabHost tabHost;
	/**
	 * Built on the first getListColors call and then reused; being static, it outlives any single
	 * instance of this activity.
	 */
	private static HashMap<Integer, Integer> listColors;
	/**
	 * Set in onCreate; getListColors reads it, so it must not be called before an instance of this
	 * activity has been created.
	 */
	private static MainActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);
		instance = this;
		// Ueber SRGSSRType_Md einen Titel setzen mit Font
		TextView headerTitle = (TextView) findViewById(R.id.title_text);
		Typeface tf = FontHelper.setTypeface(this, FontHelper.FONT_MEDIUM);
		headerTitle.setTypeface(tf);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.getTabWidget().setStripEnabled(false);
		// tabChangeListener is a field initializer, so it already exists here; registering it
		// before addTab means it is in place when a tab first becomes current.
		tabHost.setOnTabChangedListener(tabChangeListener);
		tabHost.setup();
		createTagToolbar(tabHost);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Methode, welche die Tags baut
	 * 
	 * @param tabHost
	 */
	private void createTagToolbar(TabHost tabHost) {
		// Array mit Tag Namen
		String[] tabs = { getString(R.string.aktivitat),
				getString(R.string.gruppe), getString(R.string.ranglisten),
				getString(R.string.favoriten), getString(R.string.velo) };
		// Array mit Klassennamen
		@SuppressWarnings("rawtypes")
		Class[] classes = new Class[] { AktivitatFragment.class,
				GruppeFragment.class, RanglistenFragment.class,
				FavoritenFragment.class, VeloFragment.class };

		// Vom Array ein TabSpec baun
		for (int i = 0; i < tabs.length; i++) {
			// The label string doubles as the tab id that onTabChanged compares against the same
			// resources. tabs and classes must keep the same length and order, and the index also
			// selects the indicator layout.
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabs[i]);
			tabSpec.setIndicator(getTabIndicator(this, i));
			Intent updatesIntent = new Intent(this, classes[i]);
			tabSpec.setContent(updatesIntent);

			tabHost.addTab(tabSpec);
		}
	}

	/**
	 * Methode, welche ein Tabindicator ausgibt
	 * 
	 * @param context
	 * @param counter
	 */
	private View getTabIndicator(Context context, int counter) {
		// counter must be 0 to 4, one per indicator layout, and each of those layouts must contain
		// a mainscreen_Text view; createTagToolbar only passes indices of its five-entry arrays.
		View view = null;

		// Anhand des Counters unterschiediche Tab Indicators anzeigen
		switch (counter) {
		case 0:
			view = LayoutInflater.from(context).inflate(
					R.layout.mainscreen_ak_tab, null);
			break;
		case 1:
			view = LayoutInflater.from(context).inflate(
					R.layout.mainscreen_gr_tab, null);
			break;
		case 2:
			view = LayoutInflater.from(context).inflate(
					R.layout.mainscreen_rl_tab, null);
			break;
		case 3:
			view = LayoutInflater.from(context).inflate(
					R.layout.mainscreen_fv_tab, null);
			break;
		case 4:
			view = LayoutInflater.from(context).inflate(
					R.layout.mainscreen_ve_tab, null);
			break;
		default:
			break;

		}

		// Schriftart setzen
		TextView tv = (TextView) view.findViewById(R.id.mainscreen_Text);
		tv.setTypeface(FontHelper.setTypeface(this, FontHelper.FONT_REGULAR));

		return view;
	}

	// TabChangeListner initialisieren
	private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			// Ids are compared by string value, so renaming one of these resources changes both
			// the tab id and this match; an id matching none of them leaves the title bar as it
			// is.
			if (tabId.equals(getString(R.string.aktivitat))) {
				buildAktivitatTitle();
			} else if (tabId.equals(getString(R.string.gruppe))) {
				buildGruppeTitle();
			} else if (tabId.equals(getString(R.string.ranglisten))) {
				buildRanglistenTitle();
			} else if (tabId.equals(getString(R.string.favoriten))) {
				buildFavoritenTitle();
			} else if (tabId.equals(getString(R.string.velo))) {
				buildVeloTitle();
			}
		}
	};

	/**
	 * Aktivitaet Title, wobei ein Info Icon und ein Teilen Icon angezeig wird
	 */
	private void buildAktivitatTitle() {
		((TextView) findViewById(R.id.title_text)).setText(R.string.aktivitat);

		// Info Icon einblenden
		ImageView leftButton = ((ImageView) findViewById(R.id.left_title_icon));
		// The left and right icons are shared by all tabs, so each build method sets visibility,
		// image and listener itself; whatever the previous tab set stays otherwise.
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setImageResource(R.drawable.ic_info);

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent infoIntent = new Intent(v.getContext(),
						InfoActivity.class);
				MainActivity.this.startActivity(infoIntent);
				// The tab screen is closed once the info screen has been started.
				MainActivity.this.finish();
			}
		});

		// Teilen Icon einblenden
		ImageView rightButton = ((ImageView) findViewById(R.id.right_title_icon));
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.ic_share);

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shared Helper aufrufen
				SharingContentManager.shareContent(getCurrentActivity());
			}
		});

	}

	/**
	 * Gruppe Title, wobei die Icons unveraendert bleiben
	 */
	private void buildGruppeTitle() {
		((TextView) findViewById(R.id.title_text)).setText(R.string.gruppe2);
	}

	/**
	 * Ranglisten Title, wobei nur ein Teilen Icon angezeig wird
	 */
	private void buildRanglistenTitle() {
		((TextView) findViewById(R.id.title_text)).setText(R.string.ranglisten);
		ImageView leftButton = ((ImageView) findViewById(R.id.left_title_icon));
		// The listener is cleared as well as hiding the icon, so the info handler set by
		// buildAktivitatTitle does not stay attached.
		leftButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(null);
		ImageView rightButton = ((ImageView) findViewById(R.id.right_title_icon));
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.ic_share);

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shared Helper aufrufen
				SharingContentManager.shareContent(getCurrentActivity());

			}
		});
	}

	/**
	 * Favoriten Title, wobei kein Icon angezeigt wird
	 */
	private void buildFavoritenTitle() {
		((TextView) findViewById(R.id.title_text)).setText(R.string.favoriten);
		ImageView leftButton = ((ImageView) findViewById(R.id.left_title_icon));
		leftButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(null);
		ImageView rightButton = ((ImageView) findViewById(R.id.right_title_icon));
		rightButton.setVisibility(View.GONE);
		rightButton.setOnClickListener(null);
	}

	/**
	 * Velo Title, wobei kein Icon angezeigt wird
	 */
	private void buildVeloTitle() {
		((TextView) findViewById(R.id.title_text)).setText(R.string.velo);
		ImageView leftButton = ((ImageView) findViewById(R.id.left_title_icon));
		leftButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(null);
		ImageView rightButton = ((ImageView) findViewById(R.id.right_title_icon));
		rightButton.setVisibility(View.GONE);
		rightButton.setOnClickListener(null);
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, finish is called explicitly and the lists held by
		// ConnectionController are cleared.
		super.onBackPressed();
		MainActivity.this.finish();
		// Listen loeschen, wenn die App geschlossen wird
		ConnectionController.cleanLists();
	}

	/**
	 * Left empty without calling super, so nothing is written to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * On the first call, computes the colour map from the current screen width and
	 * AktivitatFragment.picker; later calls return that same map even if the width has changed
	 * since.
	 */
	public static HashMap<Integer, Integer> getListColors() {
		if (listColors == null) {
			Display display = instance.getWindowManager()
					.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			listColors = DrawerManager.parseColors(width,
					AktivitatFragment.picker);

		}
		return listColors;
	}
}

/*
 * Supplies rows for a ranking list of cantons built from RankKantoneStats entries. The constructor
 * caches the inflater and two typefaces. getView binds either a data row or, when the list is
 * empty, a single placeholder row. refreshData swaps in a new list and makes the list view rebind.
 * The canton that ConnectionController reports as the user's own is drawn with a white background
 * and the medium font.
 */
package ch.srf.bewegt.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.entities.RankKantoneStats;
import ch.srf.bewegt.helpers.DrawerManager;
import ch.srf.bewegt.helpers.FontHelper;

import java.util.ArrayList;

public class CustomKantoneAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
	private Activity activity;
	private ArrayList data;
	/**
	 * Static, so all adapter instances share one inflater, and each constructor overwrites it with
	 * one from its own activity.
	 */
	private static LayoutInflater inflater = null;
	public Resources res;
	Typeface tfRegular;
	Typeface tfMedium;
	RankKantoneStats tempValues = null;
	int i = 0;

	public CustomKantoneAdapter(Activity a, ArrayList d, Resources resLocal) {
		activity = a;
		data = d;
		res = resLocal;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// set custom font
		tfRegular = FontHelper.setTypeface(a, FontHelper.FONT_REGULAR);
		tfMedium = FontHelper.setTypeface(a, FontHelper.FONT_MEDIUM);
	}

	@Override
	public int getCount() {
		// Returns 1 for an empty list so getView renders the placeholder at position 0; with 8
		// entries it returns 8.
		return (data.size() <= 0) ? 1 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Holder for Cells with data
	public static class ViewHolder {
		public TextView cell_rank;
		public RelativeLayout background_initname;
		public TextView cell_initname;
		public TextView cell_name;
		public TextView cell_stats;
	}

	// Holder for Cells without data (=empty)
	public static class ViewHolderEmpty {
		public TextView label;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ViewHolderEmpty emptyholder;
		View vi = convertView;

		if (data != null && data.size() > 0) {

			// A recycled view is reused only if it was built for a data row; a placeholder view
			// carries a ViewHolderEmpty tag and is replaced by a fresh inflation.
			if (vi == null || !(vi.getTag() instanceof ViewHolder)) {
				vi = inflater.inflate(R.layout.list_cell_kantone, null);
				holder = new ViewHolder();

				holder.cell_rank = (TextView) vi.findViewById(R.id.cell_rank);
				holder.background_initname = (RelativeLayout) vi
						.findViewById(R.id.cell_initname);
				holder.cell_initname = (TextView) holder.background_initname
						.getChildAt(0);
				holder.cell_name = (TextView) vi.findViewById(R.id.cell_name);
				holder.cell_stats = (TextView) vi.findViewById(R.id.cell_stats);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			tempValues = null;
			tempValues = (RankKantoneStats) data.get(position);

			// Both branches set the background and the fonts, so a recycled row never keeps the
			// highlight of the canton it showed before.
			if (ConnectionController.isMyKantonId(tempValues.getKanton())) {
				vi.setBackgroundColor(activity.getResources().getColor(
						R.color.white));
				holder.cell_name.setTypeface(tfMedium);
				holder.cell_stats.setTypeface(tfMedium);
			} else {
				vi.setBackgroundColor(activity.getResources().getColor(
						R.color.background_darker));
				holder.cell_name.setTypeface(tfRegular);
				holder.cell_stats.setTypeface(tfRegular);
			}

			// shrink the rank text as the number gets longer
			holder.cell_rank.setTypeface(tfRegular);
			// One sp smaller per digit: rank 7 gives 19 sp, rank 42 gives 18 sp and rank 123 gives
			// 17 sp.
			int strLength = 20 - String.valueOf(tempValues.getRank()).length();
			holder.cell_rank.setTextSize(TypedValue.COMPLEX_UNIT_SP, strLength);
			holder.cell_rank.setText(tempValues.getRank() + ".");

			int clr = DrawerManager.getColorFromValue(tempValues.getScore());
			// mutate() gives this row its own drawable state, so setting the score colour does not
			// recolour other rows inflated from the same layout.
			GradientDrawable sd = (GradientDrawable) holder.background_initname
					.getBackground().mutate();
			sd.setColor(clr);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				holder.background_initname.setBackground(sd);
			} else {
				holder.background_initname.setBackgroundDrawable(sd);
			}

			holder.cell_initname.setTypeface(tfRegular);
			holder.cell_initname.setText(tempValues.getKanton().toUpperCase());

			// The display name comes from a string resource whose name is built from the
			// lower-cased code, e.g. code ZH resolves kantone_zh.
			holder.cell_name.setText(activity.getString(activity.getResources()
					.getIdentifier(
							"kantone_"
									+ tempValues.getKanton().toLowerCase(),
							"string", activity.getPackageName())));

			// Shows the getAdmin value followed by getDistanceMeter in parentheses, both formatted
			// by convertMeterToKm.
			holder.cell_stats.setText("Ø "
					+ DrawerManager.convertMeterToKm(tempValues.getAdmin()) + " ("
					+ DrawerManager.convertMeterToKm(tempValues.getDistanceMeter())
					+ ")");

		} else {
			if (vi == null || !(vi.getTag() instanceof ViewHolderEmpty)) {
				vi = inflater.inflate(R.layout.list_empty, null);
				emptyholder = new ViewHolderEmpty();
				emptyholder.label = (TextView) vi.findViewById(R.id.list_emptytext);

				vi.setTag(emptyholder);
			} else {
				emptyholder = (ViewHolderEmpty) vi.getTag();
			}
			emptyholder.label.setTypeface(tfRegular);
			emptyholder.label.setText(activity
					.getString(R.string.list_emptysearch));
		}
		return vi;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Stores the new list reference, and notifyDataSetChanged makes the list call getCount and
	 * getView again.
	 */
	public void refreshData(ArrayList kantone) {
		data = kantone;

		notifyDataSetChanged();
	}
}

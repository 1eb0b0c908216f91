/*
 * Supplies rows for a national ranking of people from RankCountryStats entries, highlighting the
 * current user and letting other rows be starred. getView binds a data row or, with no data, one
 * placeholder row, and setNewData swaps the list and triggers a rebind. Starred people are kept
 * through a SQLiteController created in the constructor. On each bind the adapter asks it whether
 * the row's user is stored to choose the star icon, and a click on the star inserts or deletes
 * that person and flips the icon. The star view's id is set to the row position so its click
 * handler can find the entry.
 */
package ch.srf.bewegt.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.entities.RankCountryStats;
import ch.srf.bewegt.helpers.DrawerManager;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.helpers.SQLiteController;

import java.util.ArrayList;

public class CustomSchweizAdapter extends BaseAdapter implements
		DialogInterface.OnClickListener {
	private Activity activity;
	private ArrayList data;
	/**
	 * Static, so every instance shares one inflater, and each constructor replaces it with one
	 * from its own activity.
	 */
	private static LayoutInflater inflater = null;
	public Resources res;
	Typeface tfRegular;
	Typeface tfMedium;
	Typeface tfGender;
	RankCountryStats tempValues = null;
	private SQLiteController sqLiteController;

	public CustomSchweizAdapter(Activity a, ArrayList d, Resources resLocal) {
		activity = a;
		data = d;
		res = resLocal;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// set custom font
		tfRegular = FontHelper.setTypeface(a, FontHelper.FONT_REGULAR);
		tfMedium = FontHelper.setTypeface(a, FontHelper.FONT_MEDIUM);
		// This typeface renders the gender glyphs produced by getGenderTV.
		tfGender = FontHelper.setTypeface(a, FontHelper.FONT_CUSTOM);
		sqLiteController = new SQLiteController(activity);
	}

	@Override
	public int getCount() {
		// At least one row is reported, so an empty or null list shows the placeholder at position
		// 0.
		return (data != null && data.size() > 0) ? data.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public TextView cell_rank;
		public RelativeLayout background_initname;
		public TextView cell_initname;
		public TextView cell_name;
		public TextView cell_stats;
		public TextView cell_stats_gender;
		public TextView cell_stats_kanton;
		public RelativeLayout cell_star;
	}
	public static class ViewHolderEmpty {
		public TextView label;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ViewHolderEmpty emptyholder;
		View vi = convertView;

		if (data != null && data.size() > 0) {
			// A recycled view is reused only if its tag shows it was built for a data row;
			// otherwise a data layout is inflated.
			if (vi == null || !(vi.getTag() instanceof ViewHolder)) {
				vi = inflater.inflate(R.layout.list_cell_schweiz, null);
				holder = new ViewHolder();

				holder.cell_rank = (TextView) vi.findViewById(R.id.cell_rank);
				holder.background_initname = (RelativeLayout) vi
						.findViewById(R.id.cell_initname);
				holder.cell_initname = (TextView) holder.background_initname
						.getChildAt(0);
				holder.cell_name = (TextView) vi.findViewById(R.id.cell_name);
				holder.cell_stats = (TextView) vi.findViewById(R.id.cell_stats);
				holder.cell_stats_gender = (TextView) vi
						.findViewById(R.id.cell_stats_gender);
				holder.cell_stats_kanton = (TextView) vi
						.findViewById(R.id.cell_stats_kanton);
				holder.cell_star = (RelativeLayout) vi
						.findViewById(R.id.cell_star);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			tempValues = null;
			tempValues = (RankCountryStats) data.get(position);

			holder.cell_rank.setTypeface(tfRegular);
			holder.cell_rank.setText(tempValues.getRank() + ".");
			// The rank font shrinks one sp per digit: rank 5 is 19 sp and rank 1500 is 16 sp.
			int strLength = 20 - String.valueOf(tempValues.getRank()).length();
			holder.cell_rank.setTextSize(TypedValue.COMPLEX_UNIT_SP, strLength);

			int clr = DrawerManager.getColorFromValue(tempValues.getScore());
			// mutate() keeps the score colour local to this row instead of changing the drawable
			// shared by rows from the same layout.
			GradientDrawable sd = (GradientDrawable) holder.background_initname
					.getBackground().mutate();
			sd.setColor(clr);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				holder.background_initname.setBackground(sd);
			} else {
				holder.background_initname.setBackgroundDrawable(sd);
			}

			holder.cell_initname.setTypeface(tfRegular);
			holder.cell_initname.setText(DrawerManager.getInitials(tempValues
					.getName()));
			String name = tempValues.getName();
			// Names longer than 20 characters keep their first 20 and get an ellipsis, so a
			// 25-character name shows as 23 characters.
			if (name.length() > 20) {
				name = name.substring(0, 20) + "...";
			}
			holder.cell_name.setText(DrawerManager.parseText(name));

			String stats = DrawerManager.convertMeterToKm(tempValues.getDistanceMeter());
			// The row reads as distance, gender glyph and canton, with the slashes supplied here
			// and by getKantonTV.
			holder.cell_stats.setText(Html.fromHtml(stats + " / "));
			holder.cell_stats_gender
					.setText(getGenderTV(tempValues.getGender()));
			holder.cell_stats_gender.setTypeface(tfGender);

			holder.cell_stats_kanton.setText(getKantonTV(tempValues
					.getKanton()));

			// The user's own row gets a white background, the medium fonts and a hidden star with
			// its listener cleared; both branches reset these, so recycled rows do not inherit
			// them.
			if (ConnectionController
					.isMyUserId(tempValues.getUserId(), activity)) {
				vi.setBackgroundColor(activity.getResources().getColor(
						R.color.white));
				holder.cell_name.setTypeface(tfMedium);
				holder.cell_stats.setTypeface(tfMedium);
				holder.cell_stats_kanton.setTypeface(tfMedium);
				holder.cell_star.setVisibility(View.GONE);
				holder.cell_star.setOnClickListener(null);
			} else {
				vi.setBackgroundColor(activity.getResources().getColor(
						R.color.background_darker));
				holder.cell_name.setTypeface(tfRegular);
				holder.cell_stats.setTypeface(tfRegular);
				holder.cell_stats_kanton.setTypeface(tfRegular);
				holder.cell_star.setVisibility(View.VISIBLE);
				// A new listener is attached on every bind, and it reads the entry from data at
				// the star's id rather than from a captured position.
				holder.cell_star.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// the star's id holds the row position
						RankCountryStats temp = (RankCountryStats) data
								.get(v.getId());
						// Toggles membership: a person not yet stored is inserted and shown with
						// the active star, and a stored one is deleted and shown inactive.
						if (!sqLiteController.isPerson(temp.getUserId())) {
							sqLiteController.insertPerson(temp);
							ImageView iv = (ImageView) ((RelativeLayout) v)
									.getChildAt(0);
							iv.setImageResource(R.drawable.ic_star_active);
						} else {
							sqLiteController.deletePerson(temp.getUserId());
							ImageView iv = (ImageView) ((RelativeLayout) v)
									.getChildAt(0);
							iv.setImageResource(R.drawable.ic_star_inactive);
						}
					}
				});
			}
			// The icon is set from the database on every bind, so a recycled star shows this row's
			// state and not the previous row's.
			if (sqLiteController.isPerson(tempValues.getUserId())) {
				ImageView iv = (ImageView) holder.cell_star.getChildAt(0);
				iv.setImageResource(R.drawable.ic_star_active);
			} else {
				ImageView iv = (ImageView) holder.cell_star.getChildAt(0);
				iv.setImageResource(R.drawable.ic_star_inactive);
			}
			// Set after binding, so the id holds the position now shown when the click handler
			// reads it.
			holder.cell_star.setId(position);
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
	 * Replaces the list reference and asks the list to rebind, which also re-reads each star state
	 * from the database.
	 */
	public void setNewData(ArrayList persons) {
		data = persons;
		notifyDataSetChanged();
	}

	private Spanned getGenderTV(String gender) {
		// Html.fromHtml turns the entity into one character drawn with tfGender; anything other
		// than "m", including null, yields the woman glyph.
		String ret = "&#xe601;"; // woman
		if ("m".equals(gender)) {
			ret = "&#xe600;"; // man
		}
		return Html.fromHtml(ret);
	}

	private String getKantonTV(String kanton) {
		return " / " + kanton;
	}

}

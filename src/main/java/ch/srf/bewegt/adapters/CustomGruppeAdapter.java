/*
 * Lists groups one row each, or a single empty-search row when the list is empty. Row behaviour
 * depends on the hosting activity. Under GruppeFragment the star is hidden, and tapping the row
 * starts GruppeJoinConfirmation with the group's id, name, info and secret. Otherwise the star
 * toggles the group in the local SQLite store through SQLiteController. The star's view id holds
 * the row position, so its handler can look the group up in data. The user's own group is shown
 * white with medium fonts and no star. refreshData replaces the list and triggers a rebind.
 */
package ch.srf.bewegt.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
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
import ch.srf.bewegt.entities.RankGruppeStats;
import ch.srf.bewegt.fragments.GruppeFragment;
import ch.srf.bewegt.gruppeManagement.GruppeJoinConfirmation;
import ch.srf.bewegt.helpers.DrawerManager;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.helpers.SQLiteController;

import java.util.ArrayList;

public class CustomGruppeAdapter extends BaseAdapter implements DialogInterface.OnClickListener{

    private Activity activity;
    private ArrayList data;
    /**
     * Static, so all instances share one inflater. Each constructor replaces it.
     */
    private static LayoutInflater inflater = null;
    public Resources res;

    Typeface tfRegular, tfMedium;

    RankGruppeStats tempValues=null;
    int i=0;

    /**
     * Used both to pick the star icon during binding and to insert or delete groups on a star tap.
     */
    private SQLiteController sqLiteController;

    public CustomGruppeAdapter(Activity context, ArrayList dGruppen, Resources resLocal) {
        activity = context;
        data = dGruppen;
        res = resLocal;

        inflater = ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tfRegular = FontHelper.setTypeface(context, FontHelper.FONT_REGULAR);
        tfMedium = FontHelper.setTypeface(context, FontHelper.FONT_MEDIUM);

        sqLiteController = new SQLiteController(activity);
    }

    @Override
    public int getCount() {
        // Reports one row for an empty list so the placeholder can show: 0 groups gives 1 row, and
        // 3 groups gives 3 rows.
        return (data.size() <= 0) ? 1 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the group.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {}

    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        // Matches getCount: with an empty list, the only position 0 takes the placeholder branch.
        if(this.data != null && this.data.size() > 0){
            ViewHolder holder;
            if (vi == null || !(vi.getTag() instanceof ViewHolder)) {
                // Inflates against the parent without attaching, so the row's root layout params
                // are resolved against the ListView.
                vi = inflater.inflate(R.layout.list_cell_schweiz, parent, false);
                holder = new ViewHolder();
                holder.cell_rank           = (TextView)vi.findViewById(R.id.cell_rank);
                holder.background_initname = (RelativeLayout) vi.findViewById(R.id.cell_initname);
                holder.cell_initname       = (TextView)holder.background_initname.getChildAt(0);
                holder.cell_name           = (TextView)vi.findViewById(R.id.cell_name);
                holder.cell_stats          = (TextView)vi.findViewById(R.id.cell_stats);
                holder.cell_star           = (RelativeLayout) vi.findViewById(R.id.cell_star);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            tempValues=null;
            tempValues = (RankGruppeStats) data.get(position);

            holder.cell_rank.setTypeface(tfRegular);
            holder.cell_rank.setText(tempValues.getRank() + ".");
            // Rank 5 gives 19sp, and rank 42 gives 18sp.
            int size = 20 - String.valueOf(tempValues.getRank()).length();
            holder.cell_rank.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

            int color = DrawerManager.getColorFromValue(tempValues.getScore());
            // The background must be a GradientDrawable, or this cast throws. Each bind recolours
            // it for the current score; mutate keeps other rows' circles out of it.
            GradientDrawable background = (GradientDrawable) holder.background_initname.getBackground().mutate();
            background.setColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.background_initname.setBackground(background);
            } else {
                holder.background_initname.setBackgroundDrawable(background);
            }
            holder.cell_initname.setTypeface(tfRegular);
            holder.cell_initname.setText(DrawerManager.getInitials(tempValues.getName()));

            String name = tempValues.getName();
            // A name longer than 20 characters is cut to its first 19 characters plus "...".
            if(name.length()>20) name = name.substring(0,19)+"...";
            holder.cell_name.setText(DrawerManager.parseText(name));
            holder.cell_name.setTextSize(18);

            // Shown as "Ø s1 (s2)", with both values formatted by convertMeterToKm.
            String s1 = DrawerManager.convertMeterToKm(tempValues.getAdmin());
            String s2 = DrawerManager.convertMeterToKm(tempValues.getDistanceMeter());
            holder.cell_stats.setText("\u00D8 " + s1 + " ("+s2+")");


            // check if group is in starred list//
            if(sqLiteController.isGroup(tempValues.getGroupId())){
                ((ImageView)holder.cell_star.getChildAt(0)).setImageResource(R.drawable.ic_star_active);
            }else{
                ((ImageView)holder.cell_star.getChildAt(0)).setImageResource(R.drawable.ic_star_inactive);
            }

            // in GruppeFragment the star is hidden and a click opens the join confirmation
            if(activity instanceof GruppeFragment){

                // The star is hidden here, so the starred icon set above is not visible in this
                // mode.
                holder.cell_star.setVisibility(View.GONE);
                holder.cell_name.setTypeface(tfRegular);
                holder.cell_stats.setTypeface(tfRegular);

                // A new listener is attached on each bind and captures this group's values, so a
                // recycled view opens the right group.
                vi.setOnClickListener(new OnItemClickListener(tempValues.getGroupId(), tempValues.getName(), tempValues.getInfo(), tempValues.getSecret()));
            }

            else{

                // The star id holds the position rather than the group id. The click handler reads
                // it back through data.get(v.getId()).
                holder.cell_star.setId(position);

                // Not the user's own group: darker background, regular fonts, and a clickable
                // star.
                if(!ConnectionController.isMyGroupId(tempValues.getGroupId(), activity)){

                    vi.setBackgroundColor(activity.getResources().getColor(R.color.background_darker));
                    holder.cell_name.setTypeface(tfRegular);
                    holder.cell_stats.setTypeface(tfRegular);

                    holder.cell_star.setVisibility(View.VISIBLE);
                    holder.cell_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            RankGruppeStats temp;
                            // The lookup uses the current data list at click time.
                            temp = (RankGruppeStats) data.get(v.getId());

                            // Toggles the group: insert it if it is not stored, delete it if it
                            // is. The icon is then updated directly on the clicked view, without a
                            // rebind.
                            if(!sqLiteController.isGroup(temp.getGroupId())){
                                sqLiteController.insertGroup(temp);
                                ((ImageView)((RelativeLayout)v).getChildAt(0)).setImageResource(R.drawable.ic_star_active);

                            }else{
                                sqLiteController.deleteGroup(temp.getGroupId());
                                ((ImageView)((RelativeLayout)v).getChildAt(0)).setImageResource(R.drawable.ic_star_inactive);
                            }

                        }
                    });

                }else{
                    vi.setBackgroundColor(activity.getResources().getColor(R.color.white));
                    holder.cell_name.setTypeface(tfMedium);
                    holder.cell_stats.setTypeface(tfMedium);
                    holder.cell_star.setVisibility(View.GONE);
                    // Clears the handler so this view cannot toggle a group that belonged to its
                    // earlier row.
                    holder.cell_star.setOnClickListener(null);
                }
            }
        }
        // if list is empty
        else{
            ViewHolderEmpty empty;
            if (vi == null || !(vi.getTag() instanceof ViewHolderEmpty)) {
                // The placeholder view is inflated without a parent.
                vi = inflater.inflate(R.layout.list_empty, null);
                empty = new ViewHolderEmpty();
                empty.label       = (TextView)vi.findViewById(R.id.list_emptytext);
                vi.setTag(empty);
            } else {
                empty = (ViewHolderEmpty) vi.getTag();
            }

            empty.label.setTypeface(tfRegular);
            // Uses the empty-search text, unlike the favourites adapter's plain empty text.
            empty.label.setText(activity.getString(R.string.list_emptysearch));
        }

        return vi;
    }

    public static class ViewHolderEmpty {
        public TextView label;
    }

    /********* Refresh Content *********/
    public void refreshData(ArrayList dGruppen){
        // Keeps the given list as passed. Star ids set on later binds index into this list.
        this.data = dGruppen;
        notifyDataSetChanged();
    }


    /**
     * Holds one group's values, taken at bind time, for the join screen.
     */
    private class OnItemClickListener implements View.OnClickListener{

        private long groupId;
        private String name;
        private String info;
        private String secret;

        OnItemClickListener( long Id, String name, String info, String secret ){
            this.groupId = Id;
            this.name = name;
            this.info = info;
            this.secret = secret;
        }

        @Override
        public void onClick(View view) {
            // Checks the host again, so the listener does nothing outside GruppeFragment.
            if(activity instanceof GruppeFragment){
                Intent intent = new Intent(activity, GruppeJoinConfirmation.class);

                // These four extra keys carry the values captured at bind time.
                intent.putExtra("groupId", groupId);
                intent.putExtra("name", name);
                intent.putExtra("info", info);
                intent.putExtra("secret", secret);
                activity.startActivity(intent);
            }
        }
    }


    /**
     * Caches the group row's views, so a recycled row skips the findViewById calls.
     */
    public static class ViewHolder {
        public TextView cell_rank;
        public TextView cell_initname;
        public TextView cell_name;
        public TextView cell_stats;
        public RelativeLayout background_initname;
        public RelativeLayout cell_star;
    }
}

/*
 * Shows a person list and a group list as one list, each section under a header row that shows a
 * total count, or shows a single placeholder row when both lists are empty. getAllData flattens
 * both lists into one row list. In that list the header and empty rows are bare holder objects
 * used only as markers, and it numbers the view types present from 0 up. getItemViewType maps each
 * row's class back to those numbers. getView reuses a recycled view whose tag holder matches the
 * type, or inflates a new one, then binds it. On rows that are not the user's own, a tap on the
 * star opens a delete warning, and the star view's id carries the person or group id to that
 * warning. The constructor sorts both lists by rank before flattening. refreshData rebuilds the
 * rows without sorting.
 */
package ch.srf.bewegt.adapters;

import android.app.Activity;
import android.content.Context;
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
import ch.srf.bewegt.entities.RankGruppeStats;
import ch.srf.bewegt.helpers.DrawerManager;
import ch.srf.bewegt.helpers.ErrorMessager;
import ch.srf.bewegt.helpers.FontHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CustomFavoritenAdapter extends BaseAdapter{

    private Activity activity;
    /**
     * Flattened rows of mixed classes: ViewHolderEmpty, ViewHolderTP and ViewHolderTG markers plus
     * RankCountryStats and RankGruppeStats entries, in display order.
     */
    private ArrayList data;

    private LayoutInflater inflater = null;
    /**
     * The entry bound by the latest getView call; each person bind overwrites it, and nothing else
     * reads it.
     */
    private RankCountryStats tempValuesPersonen = null;
    private RankGruppeStats tempValuesGruppe = null;

    /**
     * getAllData sets these per instance so that the types present are numbered from 0 up, at
     * most 0 to 3. A type whose section is absent gets a negative value, which getItemViewType never returns
     * for a real row.
     */
    private static int TYPE_EMPTY;
    private static int TITLE_PERSON;
    private static int TYPE_PERSON;
    private static int TITLE_GRUPPE;
    private static int TYPE_GROUP;

    /**
     * Loaded once in the constructor. tfGender renders the glyphs that getGenderTV returns.
     */
    private Typeface tfRegular, tfMedium, tfGender;

    public CustomFavoritenAdapter(Activity context, ArrayList dPersonen, ArrayList dGruppen) {

        activity = context;

        // sort arrayList:
        Collections.sort(dPersonen, new CustomComparatorCountry());
        Collections.sort(dGruppen, new CustomComparatorGruppe());

        // Must come after sorting, because getAllData copies the entries in the order it receives
        // them.
        this.data = getAllData(dPersonen, dGruppen);

        inflater = ( LayoutInflater ) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tfRegular = FontHelper.setTypeface(context, FontHelper.FONT_REGULAR);
        tfMedium = FontHelper.setTypeface(context, FontHelper.FONT_MEDIUM);
        tfGender = FontHelper.setTypeface(context, FontHelper.FONT_CUSTOM);

    }

    public int getCount() {
        return data.size();
    }

    /**
     * Rows are reached through data directly, so getItem does not expose them.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        // The type comes from the numbers set by the last getAllData call, so each branch below
        // compares against those numbers rather than against fixed constants.
        int type = getItemViewType(position);

        if(type==TYPE_EMPTY){
            ViewHolderEmpty holderEmpty;
            // The tag check makes sure a recycled view of another row kind is never cast to the
            // wrong holder. A mismatched view is inflated afresh instead.
            if (vi == null || !(vi.getTag() instanceof ViewHolderEmpty)) {
                vi = inflater.inflate(R.layout.list_empty, null);
                holderEmpty = new ViewHolderEmpty();
                holderEmpty.label       = (TextView)vi.findViewById(R.id.list_emptytext);
                vi.setTag(holderEmpty);
            } else {
                holderEmpty = (ViewHolderEmpty) vi.getTag();
            }
            holderEmpty.label.setTypeface(tfRegular);
            holderEmpty.label.setText(activity.getString(R.string.list_emptytext));
        }

        else if(type==TITLE_PERSON){
            ViewHolderTP holderTP;
            if(vi==null || !(vi.getTag()instanceof ViewHolderTP)) {
                vi = inflater.inflate(R.layout.list_title, null);
                holderTP = new ViewHolderTP();
                holderTP.labelTitle = (TextView)vi.findViewById(R.id.list_title);
                holderTP.labelValue = (TextView)vi.findViewById(R.id.list_value);
                vi.setTag(holderTP);
            }else {
                holderTP = (ViewHolderTP) vi.getTag();
            }
            holderTP.labelTitle.setTypeface(tfRegular);
            holderTP.labelTitle.setText(activity.getString(R.string.list_title_schweiz));
            holderTP.labelValue.setTypeface(tfRegular);
            // The count is read from ConnectionController each time the header is bound, so a
            // rebind shows the current number.
            holderTP.labelValue.setText(DrawerManager.formatNumber(ConnectionController.getNumberUsers())+" "+activity.getString(R.string.list_title_schweiz_value));
        }

        else if(type==TITLE_GRUPPE){
            ViewHolderTG holderTG;
            if(vi==null || !(vi.getTag()instanceof ViewHolderTG)) {
                vi = inflater.inflate(R.layout.list_title, null);
                holderTG = new ViewHolderTG();
                holderTG.labelTitle = (TextView)vi.findViewById(R.id.list_title);
                holderTG.labelValue = (TextView)vi.findViewById(R.id.list_value);
                vi.setTag(holderTG);
            }else {
                holderTG = (ViewHolderTG) vi.getTag();
            }
            holderTG.labelTitle.setTypeface(tfRegular);
            holderTG.labelTitle.setText(activity.getString(R.string.list_title_gruppen));
            holderTG.labelValue.setTypeface(tfRegular);
            // Same as the person header, but with the group count and group strings.
            holderTG.labelValue.setText(DrawerManager.formatNumber(ConnectionController.getNumberGroups())+" "+activity.getString(R.string.list_title_gruppen_value));
        }

        else if(type==TYPE_PERSON){
            ViewHolderP holderP;
            if(vi==null || !(vi.getTag()instanceof ViewHolderP)){
                vi = inflater.inflate(R.layout.list_cell_schweiz, null);
                holderP = new ViewHolderP();
                holderP.cell_rank          = (TextView)vi.findViewById(R.id.cell_rank);
                holderP.background_initname  = (RelativeLayout) vi.findViewById(R.id.cell_initname);
                // The initials TextView must be the first child of the cell_initname layout, or
                // this cast fails.
                holderP.cell_initname      = (TextView)holderP.background_initname.getChildAt(0);
                holderP.cell_name          = (TextView)vi.findViewById(R.id.cell_name);
                holderP.cell_stats         = (TextView)vi.findViewById(R.id.cell_stats);
                holderP.cell_stats_gender  = (TextView)vi.findViewById(R.id.cell_stats_gender);
                holderP.cell_stats_kanton  = (TextView)vi.findViewById(R.id.cell_stats_kanton);
                holderP.cell_star          = (RelativeLayout) vi.findViewById(R.id.cell_star);
                vi.setTag(holderP);
            }else {
                holderP = (ViewHolderP) vi.getTag();
            }

            // The type check above guarantees that this row is a RankCountryStats.
            tempValuesPersonen = (RankCountryStats) data.get(position);

            holderP.cell_rank.setText(tempValuesPersonen.getRank()+".");
            // The font shrinks by one sp for each digit of the rank: rank 7 gives 20-1=19sp, and
            // rank 123 gives 20-3=17sp.
            int size = 20 - String.valueOf(tempValuesPersonen.getRank()).length();
            holderP.cell_rank.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            holderP.cell_rank.setTypeface(tfRegular);

            int color = DrawerManager.getColorFromValue(tempValuesPersonen.getScore());
            // The background of cell_initname must be a GradientDrawable, or this cast throws.
            // mutate gives this row its own drawable, so setColor recolours no other row.
            GradientDrawable background = (GradientDrawable) holderP.background_initname.getBackground().mutate();
            background.setColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holderP.background_initname.setBackground(background);
            } else {
                holderP.background_initname.setBackgroundDrawable(background);
            }
            holderP.cell_initname.setTypeface(tfRegular);
            holderP.cell_initname.setText(DrawerManager.getInitials(tempValuesPersonen.getName()));

            String name = tempValuesPersonen.getName();
            // A name longer than 20 characters is cut to its first 19 characters plus "...", so a
            // 25-character name becomes 22 characters.
            if(name.length()>20) name = name.substring(0,19)+"...";
            holderP.cell_name.setText(DrawerManager.parseText(name));

            // format distance
            String s1 = DrawerManager.convertMeterToKm(tempValuesPersonen.getDistanceMeter());
            // The trailing " / " separates the distance from the gender glyph, and getKantonTV
            // adds the next separator before the canton.
            holderP.cell_stats.setText(s1+" / ");
            holderP.cell_stats_gender.setText(getGenderTV(tempValuesPersonen.getGender()));
            holderP.cell_stats_gender.setTypeface(tfGender);
            holderP.cell_stats_kanton.setText(getKantonTV(tempValuesPersonen.getKanton()));

            // if MY user, we give it another bg color and another style
            if(!ConnectionController.isMyUserId(tempValuesPersonen.getUserId(), activity)){
                // This branch runs when the row is NOT the user's own: a darker background,
                // regular fonts, and a visible star that opens the delete warning.
                vi.setBackgroundColor(activity.getResources().getColor(R.color.background_darker));
                holderP.cell_name.setTypeface(tfRegular);
                holderP.cell_stats.setTypeface(tfRegular);
                holderP.cell_stats_kanton.setTypeface(tfRegular);

                holderP.cell_star.setVisibility(View.VISIBLE);
                holderP.cell_star.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // v.getId() returns the user id that was stored on the star view at
                            // the end of this bind.
                            ErrorMessager.getMessagerInstance(activity).showWarningMessageDeletePerson(activity.getString(R.string.delete_fav_title), activity.getString(R.string.delete_fav_msg), v.getId());
                        }
                    }
                );

            }else{
                // The user's own row is white, uses medium fonts and shows no star. Its old click
                // listener stays set but cannot be reached while the star is GONE.
                vi.setBackgroundColor(activity.getResources().getColor(R.color.white));
                holderP.cell_name.setTypeface(tfMedium);
                holderP.cell_stats.setTypeface(tfMedium);
                holderP.cell_stats_kanton.setTypeface(tfMedium);
                holderP.cell_star.setVisibility(View.GONE);
            }
            ((ImageView)holderP.cell_star.getChildAt(0)).setImageResource(R.drawable.ic_star_active);
            // The long user id is narrowed to int to fit a view id. Values outside the int range
            // keep only their low 32 bits.
            holderP.cell_star.setId((int)tempValuesPersonen.getUserId());
        }

        else if(type==TYPE_GROUP){
            ViewHolderG holderG;
            if (vi == null || !(vi.getTag()instanceof ViewHolderG)) {
                vi = inflater.inflate(R.layout.list_cell_schweiz, null);
                holderG = new ViewHolderG();
                holderG.cell_rank           = (TextView)vi.findViewById(R.id.cell_rank);
                holderG.background_initname = (RelativeLayout) vi.findViewById(R.id.cell_initname);
                holderG.cell_initname       = (TextView)holderG.background_initname.getChildAt(0);
                holderG.cell_name           = (TextView)vi.findViewById(R.id.cell_name);
                holderG.cell_stats          = (TextView)vi.findViewById(R.id.cell_stats);
                holderG.cell_star           = (RelativeLayout) vi.findViewById(R.id.cell_star);
                vi.setTag(holderG);
            } else {
                holderG = (ViewHolderG) vi.getTag();
            }

            // The type check above guarantees that this row is a RankGruppeStats.
            tempValuesGruppe = (RankGruppeStats) data.get(position);

            holderG.cell_rank.setTypeface(tfRegular);
            holderG.cell_rank.setText(tempValuesGruppe.getRank() + ".");
            int size = 20 - String.valueOf(tempValuesGruppe.getRank()).length();
            holderG.cell_rank.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

            int color = DrawerManager.getColorFromValue(tempValuesGruppe.getScore());
            GradientDrawable background = (GradientDrawable) holderG.background_initname.getBackground().mutate();
            background.setColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holderG.background_initname.setBackground(background);
            } else {
                holderG.background_initname.setBackgroundDrawable(background);
            }
            holderG.cell_initname.setTypeface(tfRegular);
            holderG.cell_initname.setText(DrawerManager.getInitials(tempValuesGruppe.getName()));

            // The one-argument setTextSize uses sp. Only group names get a fixed 18sp here.
            holderG.cell_name.setTextSize(18);
            String name = tempValuesGruppe.getName();
            if(name.length()>20) name = name.substring(0,19)+"...";
            holderG.cell_name.setText(DrawerManager.parseText(name));

            // getAdmin goes through the same meter-to-km formatting as the distance. The cell
            // reads "Ø s1 (s2)".
            String s1 = DrawerManager.convertMeterToKm(tempValuesGruppe.getAdmin());
            String s2 = DrawerManager.convertMeterToKm(tempValuesGruppe.getDistanceMeter());
            holderG.cell_stats.setText("\u00D8 " + s1 + " ("+s2+")");

            // if MY group, we give it another bg color and another style
            if(!ConnectionController.isMyGroupId(tempValuesGruppe.getGroupId(), activity)){

                // Not the user's own group: darker background, regular fonts, and a star that
                // opens the group delete warning.
                vi.setBackgroundColor(activity.getResources().getColor(R.color.background_darker));
                holderG.cell_name.setTypeface(tfRegular);
                holderG.cell_stats.setTypeface(tfRegular);

                holderG.cell_star.setVisibility(View.VISIBLE);
                holderG.cell_star.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As with persons, v.getId() is the group id set on the star at the
                            // end of this bind.
                            ErrorMessager.getMessagerInstance(activity).showWarningMessageDeleteGroup(activity.getString(R.string.delete_fav_title), activity.getString(R.string.delete_fav_msg), v.getId());

                        }
                    }
                );
            }else{
                vi.setBackgroundColor(activity.getResources().getColor(R.color.white));
                holderG.cell_name.setTypeface(tfMedium);
                holderG.cell_stats.setTypeface(tfMedium);
                holderG.cell_star.setVisibility(View.GONE);
            }
            ((ImageView)holderG.cell_star.getChildAt(0)).setImageResource(R.drawable.ic_star_active);
            // The group id is narrowed to int in the same way as the user id above.
            holderG.cell_star.setId((int)tempValuesGruppe.getGroupId());
        }

        return vi;
    }

    /**
     * Builds the rows and assigns the view-type numbers in one pass. With 2 persons and 3 groups
     * the result is [TP, P, P, TG, G, G, G], with types 0,1,1,2,3,3,3. With only groups it is
     * [TG, G, ...], with types 0 and 1.
     */
    public ArrayList getAllData(ArrayList dataPersonen, ArrayList dataGruppen){

        // A local list that shadows the field. Callers assign the return value to the field
        // themselves.
        ArrayList data = new ArrayList();
        // Only when both lists are empty does the result hold the single placeholder row, with
        // type 0.
        if(dataGruppen.size()<=0 && dataPersonen.size()<=0){
            // A holder with no views set, used only so getItemViewType can recognise the
            // placeholder by its class.
            data.add(new ViewHolderEmpty());
            TYPE_EMPTY = 0;
        }
        else {
            // -1 is never returned for a real row here, so getView's first branch never matches.
            TYPE_EMPTY = -1;

            // add titles for list sections!
            if(dataPersonen.size()>0){
                TITLE_PERSON = 0;
                data.add(new ViewHolderTP());
                TYPE_PERSON = 1;
                for (Object oA : dataPersonen) {
                    data.add((RankCountryStats) oA);
                }

                // Group rows follow the person rows, so their header and row types take 2 and 3.
                if(dataGruppen.size()>0){
                    TITLE_GRUPPE = 2;
                    data.add(new ViewHolderTG());
                    TYPE_GROUP = 3;

                    for (Object oA : dataGruppen) {
                        data.add((RankGruppeStats) oA);
                    }
                }
            }

            else{
                // With no persons, the group header and group rows take 0 and 1, and the person
                // types get distinct negative values.
                TITLE_PERSON = -2;
                TYPE_PERSON = -3;
                TITLE_GRUPPE = 0;
                data.add(new ViewHolderTG());
                TYPE_GROUP = 1;
                for (Object oA : dataGruppen) {
                    data.add((RankGruppeStats) oA);
                }
            }
        }

        return data;
    }

    public int getViewTypeCount(){
        // ListView reads this only when the adapter is set, so it covers all four types that a
        // later refreshData may bring, not only those of the first rows.
        return 4;
    }

    /**
     * Checks each row's runtime class, one class after another. The trailing 0 is reached only by
     * an object of none of the five row classes.
     */
    public int getItemViewType(int position){
        return (data.get(position) instanceof ViewHolderEmpty) ? TYPE_EMPTY : (data.get(position) instanceof ViewHolderTP) ? TITLE_PERSON : (data.get(position) instanceof ViewHolderTG) ? TITLE_GRUPPE : (data.get(position) instanceof RankCountryStats) ? TYPE_PERSON : (data.get(position) instanceof RankGruppeStats) ? TYPE_GROUP : 0;
    }

    /********* Refresh Content *********/
    public void refreshData(ArrayList dPersonen, ArrayList dGruppen){

        // Unlike the constructor, this path does not sort, so the lists are shown in the order
        // given. Type numbers are reassigned as well.
        this.data = getAllData(dPersonen, dGruppen);
        // Makes the ListView call getCount again and rebind the visible rows, which then pick up
        // the new type numbers.
        notifyDataSetChanged();
    }

    /**
     * Besides holding the label view, a bare instance also serves as the empty-row marker inside
     * data.
     */
    public static class ViewHolderEmpty {
        public TextView label;
    }

    /**
     * Holder for the person header, and as a bare instance also its marker row in data.
     */
    public static class ViewHolderTP{
        public TextView labelTitle;
        public TextView labelValue;
    }

    /**
     * Holder for the group header, and as a bare instance also its marker row in data. It is kept
     * separate from ViewHolderTP so the two headers have different classes and types.
     */
    public static class ViewHolderTG{
        public TextView labelTitle;
        public TextView labelValue;
    }

    /**
     * Caches the person row's views, so a recycled row skips the findViewById calls.
     */
    public class ViewHolderP {
        public TextView cell_rank;
        public TextView cell_initname;
        public TextView cell_name;
        public TextView cell_stats;
        public TextView cell_stats_gender;
        public TextView cell_stats_kanton;
        public RelativeLayout background_initname;
        public RelativeLayout cell_star;
    }

    /**
     * Caches the group row's views. It has no gender or canton fields, because the group branch
     * does not fill them.
     */
    public class ViewHolderG {
        public TextView cell_rank;
        public TextView cell_initname;
        public TextView cell_name;
        public TextView cell_stats;
        public RelativeLayout background_initname;
        public RelativeLayout cell_star;
    }

    private Spanned getGenderTV(String gender){
        // Any value other than "m", including null, selects the second glyph. The entity is drawn
        // with tfGender.
        return Html.fromHtml(("m".equals(gender)) ? "&#xe600;" : "&#xe601;");
    }

    /**
     * Adds the separator before the canton text.
     */
    private String getKantonTV(String kanton){
        return " / "+kanton;
    }

    // classes for sorting the list //
    public class CustomComparatorCountry implements Comparator<RankCountryStats> {
        @Override
        public int compare(RankCountryStats o1, RankCountryStats o2) {
            // Ascending by rank. Collections.sort is stable, so entries with equal ranks keep
            // their input order: ranks [3,1,3'] sort to [1,3,3'].
            return (o1.getRank() < o2.getRank()) ? -1 : (o1.getRank() > o2.getRank()) ? 1 : 0;
        }
    }

    public class CustomComparatorGruppe implements Comparator<RankGruppeStats> {
        @Override
        public int compare(RankGruppeStats o1, RankGruppeStats o2) {
            // The same ascending-by-rank ordering, applied to groups.
            return (o1.getRank() < o2.getRank()) ? -1 : (o1.getRank() > o2.getRank()) ? 1 : 0;
        }
    }
}

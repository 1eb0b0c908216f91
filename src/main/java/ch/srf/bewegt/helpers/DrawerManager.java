/*
 * Lays out and animates three result bubbles (person, Kanton and Schweiz) on the given activity,
 * and supplies the number, distance, name and colour helpers those bubbles and other screens use.
 * drawCircles fills each bubble's labels, registers a one-shot layout listener that sizes the
 * bubble from its score, and starts a pulse built by getScaleAnimation that begins near the other
 * score's size and settles at the new one. The person animation hides all six labels while it
 * runs, through setVisibilityToBubbleText. The three formatters share one lazily built
 * DecimalFormat, and each call resets its fraction-digit limits. parseColors samples a picker
 * image through getColor2Parse and findColorWithCustomAlpha to build an eleven-entry colour map.
 */
package ch.srf.bewegt.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.MainActivity;
import ch.srf.bewegt.custom.CubicBezierInterpolator;
import ch.srf.bewegt.entities.Score;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

/**
 * Class that generates the bubbles according the difficulties get from the User and the Schweiz Oberfläche.
 */

public class DrawerManager {
    /**
     * Share of the base size a bubble keeps at score 0. The other 0.25 grows linearly with the
     * score, so score 1 gives the full base size. getScaleAnimation uses this constant for every
     * bubble's start scale.
     */
    private final static double PERCENTAJE_SCALE_PERSON     = 0.75; //Maximun percent to scale
    private final static double PERCENTAJE_SCALE_KANTON     = 0.75;
    private final static double PERCENTAJE_SCALE_SCHWEIZ    = 0.75;
    /**
     * Multiplier on bubbleMinSize; at 1 the base size is the dimension itself.
     */
    private final static double PADDING                     = 1;
    /**
     * Created eagerly; every method is static, so the instance itself holds no state.
     */
    private static DrawerManager ourInstance = new DrawerManager();

    public static DrawerManager getInstance() {
        return ourInstance;
    }

    private DrawerManager() {
    }

    /**
     * Draw the bubbles
     * @param activity activity.
     * @param circlePerson circle of the person.
     * @param circleKanton circle of the Kanton.
     * @param circleSchweiz circle of the Schweiz.
     * @param userDistance User path.
     * @param score reference score(User result).
     * @param otherScore result of the other user
     * @param kanton
     * @param name name
     */
    public static void drawCircles(final Activity activity, final RelativeLayout circlePerson, final RelativeLayout circleKanton, final RelativeLayout circleSchweiz, final long userDistance, final Score score, final Score otherScore,String kanton,String name)
    {

        // Loaded from assets once here and shared by all six labels.
        final Typeface tfMedium=FontHelper.setTypeface(activity, FontHelper.FONT_MEDIUM);

        /**
         * Animation of the person bubble
         */
        final int pixelsPerson = (int) (PADDING * activity.getResources().getDimensionPixelSize(R.dimen.bubbleMinSize));
        // Animates from the other user's score to this user's. Equal scores give a plain 1.0 to
        // 1.2 to 1.0 pulse. Example: other 0.2 and own 0.6 start at scale 0.9.
        AnimationSet scale = getScaleAnimation(otherScore.getUserScore(),score.getUserScore());
        // The person bubble starts last: 200 ms, against 100 ms for Kanton and none for Schweiz,
        // so the three start in that staggered order.
        scale.setStartOffset(200);
        // Only the person animation carries a listener. It hides all six labels, not just the
        // person's, when it starts, and shows them again when it ends; it is the last of the three
        // 300 ms animations to finish.
        scale.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation anim)
            {
                setVisibilityToBubbleText(activity, View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibilityToBubbleText(activity, View.VISIBLE);
            }
        });
        //One time listener to launch animation
            circlePerson.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the size is written
                // once; setLayoutParams triggers another layout that would otherwise call it
                // again. Devices before API 16 only have the older removal method.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    circlePerson.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    circlePerson.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) circlePerson.getLayoutParams();
                // Size = 0.75·base + 0.25·base·score. For example, base 200 px and score 0.6 give
                // 150 + 30 = 180 px; a score above 1 makes the bubble larger than the base.
                int size = (int) (PERCENTAJE_SCALE_PERSON * pixelsPerson + (1 - PERCENTAJE_SCALE_PERSON) * pixelsPerson * score.getUserScore());
                lp.width = size;
                lp.height = size;
                circlePerson.setLayoutParams(lp);

            }
        });
        TextView distanceUserTV = (TextView)activity.findViewById(R.id.text2_shape_person);
        ((TextView) activity.findViewById(R.id.text_shape_person)).setText(getName2Show(name));
        ((TextView) activity.findViewById(R.id.text_shape_person)).setTypeface(tfMedium);
        // Shown in km with at most one decimal, e.g. 12345 m becomes "12.3 km".
        distanceUserTV.setText(""+convertMeterToKm(userDistance));
        distanceUserTV.setTypeface(tfMedium);
        // The scale is relative to the view's current size, so the animation ends at whatever size
        // the layout listener sets.
        circlePerson.startAnimation(scale);

        /**
         * Animation of the Kanton bubble
         */
        final int pixelsKanton = (int) (PADDING * activity.getResources().getDimensionPixelSize(R.dimen.bubbleMinSize));
        // Compares the two Kanton scores. The start scale is derived with the person constant;
        // both constants are 0.75.
        AnimationSet scale2 = getScaleAnimation(otherScore.getKantonScore(),score.getKantonScore());
        scale2.setStartOffset(100);
        //One time listener to launch animation
        circleKanton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    circleKanton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    circleKanton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) circleKanton.getLayoutParams();
                // Same formula as the person bubble, using the Kanton score.
                int size = (int) (PERCENTAJE_SCALE_KANTON * pixelsKanton + (1 - PERCENTAJE_SCALE_KANTON) * pixelsKanton * score.getKantonScore());
                lp.width = size;
                lp.height = size;
                circleKanton.setLayoutParams(lp);

            }
        });
        ((TextView)activity.findViewById(R.id.text_shape_kanton)).setText(kanton.toUpperCase());
        ((TextView)activity.findViewById(R.id.text_shape_kanton)).setTypeface(tfMedium);
        ((TextView)activity.findViewById(R.id.text2_shape_kanton)).setText("Ø " + convertMeterToKm(score.getKantonAvgDistance()));
        ((TextView)activity.findViewById(R.id.text2_shape_kanton)).setTypeface(tfMedium);
        circleKanton.startAnimation(scale2);

        /**
         * Animation of the Schweiz bubble
         */
        final int pixelsSchweiz = (int) (PADDING*activity.getResources().getDimensionPixelSize(R.dimen.bubbleMinSize));
        // Both ends are fixed at 0.5, so the Schweiz bubble always takes the equal-score pulse and
        // its size never depends on a score.
        AnimationSet scale3 = getScaleAnimation(0.5,0.5);
        //One time listener to launch animation
        circleSchweiz.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    circleSchweiz.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    circleSchweiz.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) circleSchweiz.getLayoutParams();
                // Fixed score 0.5: a base of 200 px gives 150 + 25 = 175 px.
                int size = (int) (PERCENTAJE_SCALE_SCHWEIZ * pixelsSchweiz + (1 - PERCENTAJE_SCALE_SCHWEIZ) * pixelsSchweiz * 0.5);

                lp.width = size;
                lp.height = size;
                circleSchweiz.setLayoutParams(lp);

            }
        });
        ((TextView)activity.findViewById(R.id.text2_shape_schweiz)).setText("Ø " + convertMeterToKm(score.getCountryAvgDistance()));
        ((TextView)activity.findViewById(R.id.text_shape_schweiz)).setTypeface(tfMedium);
        ((TextView)activity.findViewById(R.id.text2_shape_schweiz)).setTypeface(tfMedium);

        circleSchweiz.startAnimation(scale3);
    }

    /**
     * Method provide a name to show.
     * @param name
     * @return
     */
    private static String getName2Show(String name)
    {
        String returnName="";
        try
        {
            // Trimmed first so that a leading space does not produce an empty first word.
            name = name.trim();
            String aux = name;
            if(name.contains(" "))
            {
                // Keeps the first word plus the second word's initial, e.g. "anna maria" becomes
                // "anna M." before capitalisation. A double space makes the second piece empty, so
                // substring throws and the catch takes over.
                name=name.split(" ")[0];
                if(aux.split(" ").length>1)
                    name+=  " " +aux.split(" ")[1].substring(0,1).toUpperCase() +".";
            }
            // Only the first character is capitalised and the rest keeps its case, so "anna M."
            // becomes "Anna M.".
            char firstChar = Character.toUpperCase(name.charAt(0));
            returnName = firstChar + name.substring(1);
        }
        catch(Exception ex)
        {
            // Reached for an empty name, where charAt(0) throws, or for an empty second word.
            // getInitials turns "" into "..".
            returnName=getInitials(name.trim());
        }
        return returnName;
    }

    /**
     * Shared by formatNumber, convertMeterToKm and convertMeterOrKm, and created by whichever runs
     * first. Each sets its maximum fraction digits before formatting, because the previous
     * caller's setting stays. Lowering the maximum below the pattern's minimum of 2 lowers the
     * minimum too, and raising the maximum later leaves it lowered. So trailing zeros depend on
     * call order: 2000 m reads "2.0 km" before any whole-number call and "2 km" after one.
     */
    private static DecimalFormat decimalFormat;
    /**
     * Format a number expresed like a long.
     * @param number
     * @return a String with the number.
     */
    public static String formatNumber(long number)
    {
        if (decimalFormat == null)
        {
            // defines the depending separation or grouping separation
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            // The apostrophe grouping and dot decimal fix the output whatever the device locale,
            // e.g. 1234567 becomes "1'234'567".
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator('\'');
            decimalFormat = new DecimalFormat("#,##0.00",decimalFormatSymbols);
        }

       // No decimals; the input is a long, so nothing is rounded away.
       decimalFormat.setMaximumFractionDigits(0);

        return decimalFormat.format(number);

    }

    public static String convertMeterToKm(long met)
    {
        // defines the depending separation or grouping separation
        if (decimalFormat == null)
        {
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator('\'');
            decimalFormat = new DecimalFormat("#,##0.00",decimalFormatSymbols);
        }

        decimalFormat.setMaximumFractionDigits(1);
        // Dividing by 1000.0 keeps the fraction, and the default half-even rounding to one decimal
        // gives 1250 as "1.2 km" and 1750 as "1.8 km".
        return decimalFormat.format(met/1000.0) + " km";
    }

    public static String convertMeterOrKm(long met) {
        // defines the depending separation or grouping separation
        if (decimalFormat == null)
        {
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator('\'');
            decimalFormat = new DecimalFormat("#,##0.00",decimalFormatSymbols);
        }
        String returnString="";
        // Only values above 2000 m switch to km with one decimal, so 2000 shows as "2'000 m" and
        // 2500 as "2.5 km".
        if(met>2000){
            decimalFormat.setMaximumFractionDigits(1);
            returnString = decimalFormat.format(met/1000.0) + " km";
        }
        else {
            decimalFormat.setMaximumFractionDigits(0);
            returnString = decimalFormat.format(met) + " m";
        }
        return returnString;
    }

    /**
     * Builds a 300 ms two-phase pulse: for the first 220 ms it scales from a start scale to 1.2,
     * and for the last 80 ms it settles back. Equal arguments start at 1.0. Otherwise the start is
     * 1 + 0.25·(start − end), so 0.2 to 0.6 gives 0.9 and 0.6 to 0.2 gives 1.1. A bubble laid out
     * for the new score therefore first appears roughly at the old score's size.
     */
    public static AnimationSet getScaleAnimation(double startPointScale, double endPointScale)
    {
        // false lets each child keep its own interpolator instead of sharing the set's.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillBefore(true);
        //Animations to show.
        float floatStartPoint;
        float floatEndPoint;
        float floatIntermediate;
        float pivot;
        if(startPointScale==endPointScale)
        {
            floatStartPoint = 1.0f;
            floatEndPoint = 1.0f;
            // Equal scores still pulse up to 1.2 and back, so the bubble animates anyway.
            floatIntermediate = (float) (floatStartPoint * 1.2);
            pivot = 0.5f;
        }else
        {
            // The difference of the two size fractions used for the layout; the 0.75 parts cancel.
            double difference = (PERCENTAJE_SCALE_PERSON + (1-PERCENTAJE_SCALE_PERSON) * startPointScale)-(PERCENTAJE_SCALE_PERSON + (1-PERCENTAJE_SCALE_PERSON)*endPointScale);
            // The two branches differ only in the pivot: a shrinking bubble scales about the point
            // at 45% of its width and height instead of the centre.
            if(startPointScale>endPointScale)
            {
                floatStartPoint = 1.0f + (float) difference;
                floatEndPoint = 1.0f;
                floatIntermediate = (float) (floatEndPoint * 1.2);
                pivot = 0.45f;
            }
            else
            {
                floatStartPoint = 1.0f + (float) difference;
                floatEndPoint = 1.0f;
                floatIntermediate = (float) (floatEndPoint * 1.2);
                pivot = 0.5f;
            }
        }

        Animation scaleIntermediateAnim = new ScaleAnimation(floatStartPoint,floatIntermediate,
                floatStartPoint,floatIntermediate,Animation.RELATIVE_TO_SELF,
                pivot,Animation.RELATIVE_TO_SELF,pivot);
        // Matches phase two's 220 ms start offset, so the two phases run back to back.
        scaleIntermediateAnim.setDuration(220);
        scaleIntermediateAnim.setInterpolator(new CubicBezierInterpolator(0.5f, -1.0f, 0.5f, 1.0f));

        scaleIntermediateAnim.setFillBefore(false);
        scaleIntermediateAnim.setFillAfter(true);

        // The set multiplies its children's scales, and the held 1.2 stays in the product, so this
        // phase scales by 1 down to end / 1.2.
        Animation scaleFinalAnim = new ScaleAnimation(1.0f,floatEndPoint/floatIntermediate,
                1.0f,floatEndPoint/floatIntermediate,Animation.RELATIVE_TO_SELF,pivot,
                Animation.RELATIVE_TO_SELF,pivot);

        scaleFinalAnim.setStartOffset(220);
        scaleFinalAnim.setDuration(80);
        scaleFinalAnim.setInterpolator(new CubicBezierInterpolator(0.63f, 1.8f, 0.5f, 1.0f));
        scaleFinalAnim.setFillBefore(false);
        scaleFinalAnim.setFillAfter(false);

        animationSet.addAnimation(scaleIntermediateAnim);
        animationSet.addAnimation(scaleFinalAnim);
        // The set lasts 220 + 80 ms from its children; a duration set on it would replace both.
        // Keeps the last frame, scale 1.0, so the bubble stays at its laid-out size.
        animationSet.setFillAfter(true);
        return animationSet;
    }

    /**
     * Averages a 3×3 block of bitmap pixels around view column x at the view's vertical middle,
     * mapping view coordinates to bitmap coordinates by the width and height ratios. For example,
     * a 1080 px wide view over a 540 px bitmap maps x 540 to column 270. Pixels outside the bitmap
     * throw, are logged and are left out of the average; if none remain, a fixed colour is
     * returned. The picker must be an ImageView holding a BitmapDrawable, and either result is
     * opaque.
     */
    private static int findColorWithCustomAlpha(View picker,int x)
    {
        int red = 0, green = 0, blue = 0, imageViewWidth,imageViewHeight,findW,findH,differenceW=1,differenceH=1,counter = 0;
        ImageView imgV = (ImageView) picker;
        BitmapDrawable bitmapDrawable = (BitmapDrawable) imgV.getDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();
        // Get the pixel of bitmap
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        imageViewWidth = imgV.getWidth();
        imageViewHeight = imgV.getHeight();

        findW = (int)(x*((double)imageWidth/imageViewWidth));
        // The row is the view's middle converted to bitmap rows; imageViewHeight/2 uses integer
        // division.
        findH = (int)((imageViewHeight/2)*((double)imageHeight/imageViewHeight));

        for (int i = findW-differenceW; i<=findW+differenceW; i++) {
            for(int j= findH-differenceH; j <= findH+differenceH;j++){
                try {
                    int color = bitmap.getPixel(i, j);
                    red += Color.red(color);
                    green += Color.green(color);
                    blue += Color.blue(color);
                    counter++;
                }
                catch (Exception ex)
                {
                    Log.e("SRF", ex.getMessage());
                }
            }
        }

        if(counter!=0)
        {
            // Integer division truncates each channel's average.
            red=red/counter;
            green=green/counter;
            blue=blue/counter;
            return Color.rgb(red, green, blue);
        }
        else
        {
            return Color.parseColor("#E31F2B");
        }
    }


    /**
     * Toggles all six labels of the three bubbles together; the ids must exist in the parent's
     * layout.
     */
    public static void setVisibilityToBubbleText(Activity parent, int visibility)
    {
        parent.findViewById(R.id.text_shape_person).setVisibility(visibility);
        parent.findViewById(R.id.text2_shape_person).setVisibility(visibility);
        parent.findViewById(R.id.text_shape_kanton).setVisibility(visibility);
        parent.findViewById(R.id.text2_shape_kanton).setVisibility(visibility);
        parent.findViewById(R.id.text2_shape_schweiz).setVisibility(visibility);
        parent.findViewById(R.id.text_shape_schweiz).setVisibility(visibility);
    }

    /**
     * Re-encodes the string with the platform default charset, decodes those bytes as UTF-8 and
     * turns every '?' into '.'. It then renders the text as HTML and returns the plain text, so
     * tags are dropped and entities decoded.
     */
    public static String parseText(String s)
    {
        String result="";
        String output= "";
        try {
            output = new String(s.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(output.contains("?"))
        {
            output=output.replace("?",".");
        }
        result= Html.fromHtml(output).toString();
        return result;
    }

    /**
     * Builds two uppercase initials from the first character and the first character after a
     * space, e.g. "anna maria" gives "AM". A one-word name gives its first two letters, so "anna"
     * gives "AN". An empty or blank name gives "..". Each non-empty result passes through
     * parseText.
     */
    public static String getInitials(String name)
    {
        String initials="";
        name=name.trim();
        if(name.length()==0)
        {
            initials="..";
        }
        else
        {
            initials=name.substring(0,1);

            if (name.trim().contains(" ")) {
                for(int index=0; index<name.length(); index++)
                {
                    if (name.charAt(index)==' ') {
                        // Skips runs of spaces. Because the name is trimmed, some space is
                        // followed by a non-space, and the loop stops at the first such one.
                        if((index+1)<name.length() &&(name.charAt(index+1)!=' '))
                        {
                            initials += name.charAt(index + 1);
                            break;
                        }
                    }
                }

                if(initials.length()>=2)
                {
                    initials = parseText(initials.toUpperCase());
                }
                else
                {
                    initials = parseText(name.substring(0, 2).toUpperCase());
                }

            }
            else
            {
                initials = parseText(name.substring(0, 2).toUpperCase());
            }
        }

        return  initials;
    }

    /**
     * Generates the colors according a value.
     * @param value
     * @return
     */
    public static int getColorFromValue(double value)
    {
        // Truncates the value to an index in tenths: 0.57 gives 5 and 1.0 gives 10. The list is
        // held by MainActivity.
        return MainActivity.getListColors().get((int)(value*10));
    }

    /**
     * Samples eleven colours from the picker image, one for each score step 0.0, 0.1 … 1.0, keyed
     * 0 to 10.
     */
    public static HashMap<Integer,Integer> parseColors(int screenWidth,ImageView picker)
    {
        HashMap<Integer,Integer> return_colors = new HashMap<Integer, Integer>();
        for (int i=0; i<=10;i++) {

            double score = (i/10f);
            return_colors.put(i, getColor2Parse(screenWidth,picker,score));
        }
        return return_colors;
    }

    private static int getColor2Parse(int screenWidth,ImageView picker, double value)
    {
        // Scores 0 and 1 sample at 10% and 93% of the screen width rather than at the ends; on a
        // 1080 px screen that is x 108 and x 1004.
        if(value>0.93f)
        {
            value=0.93f;
        }else if(value<0.1f){
            value=0.1f;
        }
        // x is a share of the screen width, which findColorWithCustomAlpha then treats as a column
        // of the picker view.
        return findColorWithCustomAlpha(picker, (int) (screenWidth * value));

    }
}

/*
 * Names the bundled font assets and loads them as Typeface objects.
 */
package ch.srf.bewegt.helpers;

import android.app.Activity;
import android.graphics.Typeface;

public class FontHelper
{
    private static FontHelper ourInstance = new FontHelper();
    public static final String FONT_REGULAR = "SRGSSRType_Rg.ttf";
    public static final String FONT_MEDIUM = "SRGSSRType_Md.ttf";
    public static final String FONT_CUSTOM = "icomoon.ttf";

    public static FontHelper getInstance() {return ourInstance;}

    private FontHelper(){}

    public static Typeface setTypeface(Activity context, String font)
    {
        // Creates a new Typeface from assets on every call, with no caching; it applies nothing to
        // a view.
        return Typeface.createFromAsset(context.getResources().getAssets(), font);
    }


}

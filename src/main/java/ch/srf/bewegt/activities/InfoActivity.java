/*
 * Settings and information screen. drawScreen() inflates the layout, applies the regular font,
 * shows the stored user ID and wires every listener. A switch starts or stops sensing and reports
 * the new state to analytics. The text links open in-app web pages and the logos open external
 * pages, while the reset entry opens a confirmation popup. Back navigation always goes to
 * MainActivity and finishes this screen.
 */
package ch.srf.bewegt.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import ch.soltelix.sense.SoltelixSense;
import ch.soltelix.sense.SoltelixSenseStatus;
import ch.srf.bewegt.R;
import ch.srf.bewegt.custom.CustomPopup;
import ch.srf.bewegt.helpers.ErrorMessager;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.helpers.comScoreHelper;

import com.comscore.instrumentation.InstrumentedActivity;

/**
 * Handles clicks for the two logos and the three text links; the switch and the reset entry use
 * their own listeners.
 */
public class InfoActivity extends InstrumentedActivity implements View.OnClickListener {

    /**
     * Pages shown in WebViewActivity, each under a title taken from string resources.
     */
    private static final String FAQ_URL = "http://m.media.example/layout/set/include/sport-app/faq";
    private static final String PP_URL = "http://m.media.example/layout/set/include/sport-app/datenschutz-2";
    private static final String IMP_URL = "http://m.media.example/layout/set/include/sport-app/impressum";
    /**
     * These two pages open through ACTION_VIEW, outside the app.
     */
    private static final String SOLTELIX_URL = "http://www.sensing.example";
    private static final String LOGO_URL = "http://www.media.example/sport-app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title must be removed before drawScreen() calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        drawScreen();
        comScoreHelper.getInstance().setSrg_n1("Einstellungen");
    }


    /**
     * Rebuilds the whole screen so that the switch and power-saving note show the current state.
     */
    public void refreshData() {
        drawScreen();
    }

    private void drawScreen() {
        ErrorMessager.getMessagerInstance(this);
        // Each call replaces the view tree, so every listener below is attached again and any view
        // made visible before is reset.
        setContentView(R.layout.info_screen);
        Typeface tfRegular = FontHelper.setTypeface(this, FontHelper.FONT_REGULAR);


        SharedPreferences sharedpreferences = getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);

        TextView tvUserID = (TextView) findViewById(R.id.conf_meineuserid);
        tvUserID.setTypeface(tfRegular);
        // The login preferences supply the user ID, and 0 is shown when none is stored.
        tvUserID.setText(String.valueOf(sharedpreferences.getLong(LoginActivity.USERID, 0)));

        ImageView logo = (ImageView) findViewById(R.id.info_logo);
        logo.setOnClickListener(this);

        TextView faqTV = (TextView) findViewById(R.id.info_faq);
        faqTV.setTypeface(tfRegular);
        faqTV.setOnClickListener(this);

        TextView ppTV = (TextView) findViewById(R.id.info_pp);
        ppTV.setTypeface(tfRegular);
        ppTV.setOnClickListener(this);

        TextView impressumTV = (TextView) findViewById(R.id.info_impressum);
        impressumTV.setTypeface(tfRegular);
        impressumTV.setOnClickListener(this);

        ImageView soltelix = (ImageView) findViewById(R.id.soltelix_logo);
        soltelix.setOnClickListener(this);

        TextView exp_title = (TextView) findViewById(R.id.conf_meinetitle);
        exp_title.setTypeface(tfRegular);

        TextView exp_switch_title = (TextView) findViewById(R.id.conf_meineswitchtitle);
        exp_switch_title.setTypeface(tfRegular);

        TextView exp_text = (TextView) findViewById(R.id.conf_meinetext);
        exp_text.setTypeface(tfRegular);

        TextView exp_text2 = (TextView) findViewById(R.id.conf_meinetext2);
        exp_text2.setTypeface(tfRegular);

        TextView text3 = (TextView) findViewById(R.id.info_text3);
        text3.setTypeface(tfRegular);

        final Switch switchButton = ((Switch) findViewById(R.id.conf_meineswitch));
        applyStyle(switchButton);
        // The state is set before the listener is attached, so showing it never starts or stops
        // sensing.
        switchButton.setChecked(SoltelixSenseStatus.isSensing(this));
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The same new state is forwarded to analytics after starting or stopping.
                if (isChecked) {
                    SoltelixSense.startSensing(buttonView.getContext());
                } else {
                    SoltelixSense.stopSensing(buttonView.getContext());
                }
                comScoreHelper.getInstance().setSensingStatus(isChecked);
            }
        });

        TextView cleanconfig = (TextView) findViewById(R.id.cleanconfig);
        cleanconfig.setTypeface(tfRegular);
        cleanconfig.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup receives its title, message, a flag that it is more than a dismiss
                // dialog, and an "activity" tag.
                Intent intent = new Intent(InfoActivity.this, CustomPopup.class);
                intent.putExtra("popup_title", getString(R.string.cleanprofile_title));
                intent.putExtra("popup_msg", getString(R.string.cleanprofile_msg));
                intent.putExtra("popup_onlyDismiss", false);
                intent.putExtra("activity", "Profile_GruppeConfiguration");
                startActivity(intent);
            }
        });

        TextView powersaving = (TextView) findViewById(R.id.conf_powersaving);
        // The note is only ever made visible here, so its hidden state comes from the layout.
        if (SoltelixSense.isPowerSavingModeEnabled(getApplicationContext())) {
            powersaving.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Goes to MainActivity and finishes, so this screen does not stay on the back stack.
     */
    public void backListener(View v) {
        Intent mainScreen = new Intent(this, MainActivity.class);
        startActivity(mainScreen);
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v.getId() == R.id.info_faq) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.info_faq));
            intent.putExtra("url", FAQ_URL);
        } else if (v.getId() == R.id.info_pp) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.info_pp));
            intent.putExtra("url", PP_URL);
        } else if (v.getId() == R.id.info_impressum) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.info_impressum));
            intent.putExtra("url", IMP_URL);
        } else if (v.getId() == R.id.info_logo) {
            // ACTION_VIEW lets the system choose an app to show the page.
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(LOGO_URL));
        } else if ( v.getId() == R.id.soltelix_logo){
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SOLTELIX_URL));
        }
        startActivity(intent);
    }

    /**
     * Makes both switch labels bold, the on label white and the off label black. The span ranges
     * cover each label's full length, and one StyleSpan is reused for both.
     */
    public void applyStyle(Switch switchbtn) {
        Spannable styleText = new SpannableString(switchbtn.getTextOn());
        StyleSpan style = new StyleSpan(Typeface.BOLD);
        styleText.setSpan(style, 0, switchbtn.getTextOn().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        styleText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, switchbtn.getTextOn().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        switchbtn.setTextOn(styleText);
        Spannable styleText1 = new SpannableString(switchbtn.getTextOff());
        styleText1.setSpan(style, 0, switchbtn.getTextOff().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        styleText1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, switchbtn.getTextOff().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        switchbtn.setTextOff(styleText1);


    }

    /**
     * Same path as backListener, so the system back key also returns to a fresh MainActivity.
     */
    @Override
    public void onBackPressed() {
        Intent mainScreen = new Intent(this, MainActivity.class);
        startActivity(mainScreen);
        finish();
    }
}

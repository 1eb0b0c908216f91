package ch.srf.bewegt.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ch.srf.bewegt.R;
import ch.srf.bewegt.helpers.FontHelper;

/**
 * Shows a web page inside the app. The extra "title" is shown above the page, the extra "url" is
 * loaded; links on the page open in the same view.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview_screen);

        TextView title = (TextView) findViewById(R.id.webview_title);
        title.setTypeface(FontHelper.setTypeface(this, FontHelper.FONT_MEDIUM));
        title.setText(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.webview_content);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}

/*
 * In-app web browser activity. start() packs a URL and an optional cookie string into the intent.
 * onCreate copies those cookies into the WebView's CookieManager when the URL's host equals the
 * siteHost policy value, then loads the page. The toolbar shows either the page title (urlDisplay)
 * or an editable address field (urlEdit); enterEditMode and leaveEditMode swap the two and
 * reinstall the listener that switches back. ChromeClient feeds the title and load progress back
 * into the toolbar. The menu offers reload, copy URL, and opening the current URL in MainActivity.
 */
package net.belsalin.tut;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

import net.belsalin.tut.toolbox.PolicyManager;
import net.belsalin.tut.toolbox.RequestEx;

public class BrowserAcrivity extends AppCompatActivity {

    static final String TAG = "ImageViewActivity";

    View contentView;
    WebView webView;
    ProgressBar progressBar;
    TextView urlDisplay;
    EditText urlEdit;
    ViewClient viewClient;
    ChromeClient chromeClient;

    /**
     * onCreate reads these extras back under the same keys "url" and "cookies". cookies may be
     * null, in which case no cookies are injected.
     */
    public static void start(Context context, String url, String cookies) {
        Intent intent = new Intent(context, BrowserAcrivity.class);
        intent.putExtra("url", url);
        intent.putExtra("cookies", cookies);
        context.startActivity(intent);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        contentView = findViewById(R.id.coordinator_layout);
        webView = findViewById(R.id.web_view);
        urlDisplay = findViewById(R.id.url_display);
        urlEdit = findViewById(R.id.url_edit);
        progressBar = findViewById(R.id.browser_progress);
        chromeClient = new ChromeClient();
        viewClient = new ViewClient();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(viewClient);

        // Only the IME Go action is consumed. Returning false for any other action leaves it to
        // the EditText's default handling.
        urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // leaveEditMode only hides urlEdit and does not clear it, so the typed text
                    // can still be read on the next line.
                    util.hideKeyboard(BrowserAcrivity.this, urlEdit);
                    leaveEditMode();
                    navigate(urlEdit.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String cookies = intent.getStringExtra("cookies");

        // JavaScript and the util.userAgent string are set before any page is loaded, so even the
        // first request uses them.
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(util.userAgent);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are injected only when the URL's host equals siteHost. Any cookies already
        // stored for that host are expired first, so old values do not mix with the ones passed
        // in.
        if (!url.isEmpty()) {
            String siteHost = PolicyManager.get("siteHost");
            String urlHost = Uri.parse(url).getHost();

            if (siteHost.equals(urlHost) && cookies != null) {
                clearCookie(cookieManager, siteHost);
                // Each parsed pair becomes its own cookie scoped to siteHost and path /. For
                // example, a map {a=1, b=2} produces two setCookie calls, "a=1;Domain=host;Path=/"
                // and "b=2;Domain=host;Path=/".
                Map<String, String> cookieMap = RequestEx.cookieStrToMap(cookies);
                for (Map.Entry<String, String> ent : cookieMap.entrySet()) {
                    cookieManager.setCookie(url, ent.getKey() + "=" + ent.getValue() + ";Domain=" + siteHost + ";Path=/");
                }
            }
            // navigate adds a scheme when the URL lacks one, so a bare host also loads.
            navigate(url);
        }

        // Runs even when no URL was given, so the toolbar always starts in title mode with its
        // click listener installed.
        leaveEditMode();
    }

    /**
     * Expires every cookie CookieManager reports for domain by re-setting each name with an empty
     * value and an expiry in the past. getCookie returns "n1=v1; n2=v2", so splitting on ";" and
     * then "=" yields each name; trim removes the space after the separator.
     */
    public void clearCookie(CookieManager cookieManager, String domain) {
        String cookieString = cookieManager.getCookie(domain);
        if (cookieString != null) {
            String[] cookies = cookieString.split(";");
            for (String cookie : cookies) {
                String[] cookieParts = cookie.split("=");
                cookieManager.setCookie(domain, cookieParts[0].trim() + "=; Expires=Fri, 1 Oct 2010 23:59:59 GMT");
            }
        }
    }

    /**
     * Swaps the title for the address field, prefilled with the current URL and fully selected so
     * that typing replaces it. The focus listener installed here returns to title mode as soon as
     * the field loses focus.
     */
    void enterEditMode() {
        urlEdit.setText(webView.getUrl());
        urlEdit.selectAll();
        urlDisplay.setVisibility(View.GONE);
        urlEdit.setVisibility(View.VISIBLE);
        urlEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) leaveEditMode();
            }
        });
        // Focus is requested only after the field is made VISIBLE, because a GONE view cannot take
        // focus.
        urlEdit.requestFocus();
    }

    /**
     * Shows the page title in place of the address field. The click listener is reinstalled on
     * each call, and tapping the title re-enters edit mode.
     */
    void leaveEditMode() {
        urlDisplay.setText(webView.getTitle());
        urlEdit.setVisibility(View.GONE);
        urlDisplay.setVisibility(View.VISIBLE);
        urlDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
            }
        });
    }

    void navigate(String url) {
        String lowerUrl = url.toLowerCase();
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://"))
            url = "http://" + url;
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_refresh:
                webView.reload();
                return true;
            case R.id.action_copy:
                // Copies the current page URL as plain text with no label and confirms it with a
                // short snackbar.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, webView.getUrl());
                clipboard.setPrimaryClip(clip);
                Snackbar.make(contentView, R.string.text_copied, Snackbar.LENGTH_SHORT).show();
                return true;
            case R.id.action_goto_native:
                // Hands the current page URL to MainActivity as an ACTION_VIEW intent, so the app
                // can open it in its own screens.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                Uri pageUri = Uri.parse(webView.getUrl());
                intent.setData(pageUri);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the activity only when there is no
        // earlier page.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    class ViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false makes the WebView load every link itself instead of passing it to
            // another app.
            return false;
        }
    }

    class ChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView webView, String title) {
            // Keeps the toolbar title in step with the loaded page; this fires whenever the page
            // reports a new title.
            urlDisplay.setText(title);
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // The bar stays visible for any progress below 100 and is hidden once the page reports
            // 100.
            if (progress < 100)
                progressBar.setVisibility(View.VISIBLE);
            else
                progressBar.setVisibility(View.GONE);
        }
    }
}

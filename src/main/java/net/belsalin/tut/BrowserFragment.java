/*
 * Hosts a WebView in one of three modes picked by the factory used: SIMPLE loads a url with
 * cookies passed in, FAVORITE loads a fixed favorites page and sends link clicks through
 * util.urlTranslate, and COMPLETE loads a url without injected cookies and adds an action that
 * checks the WebView's login cookies with the server and stores the resulting user. The url,
 * title, mode and cookies survive recreation through the saved-state bundle. The progressing flag
 * pairs each increaseOngoingProgress call on MainActivity with exactly one
 * decreaseOngoingProgress, whether the page finishes or the view is destroyed first.
 */
package net.belsalin.tut;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import name.galvirex.RequestEx;
import name.galvirex.util;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserFragment extends DZFragment {
	private final static int SIMPLE = 0;
	private final static int FAVORITE = 1;
	private final static int COMPLETE = 2;

	public BrowserFragment() {
	}

	/**
	 * SIMPLE mode: navigation stays inside the WebView and the given cookies are set before
	 * loading.
	 */
	public static BrowserFragment newInstance(String url, HashMap<String, String> inCookies) {
		BrowserFragment f = new BrowserFragment();
		f.url = url;
		f.browserType = SIMPLE;
		f.inCookies = inCookies;
		f.title = "";
		return f;
	}

	/**
	 * FAVORITE mode uses a fixed url; the menu hides the copy action and link clicks may be taken
	 * over by the app.
	 */
	public static BrowserFragment newInstance(HashMap<String, String> inCookies) {
		BrowserFragment f = new BrowserFragment();
		f.url = "http://www.belsalin.net/forum.php?mod=app&key=myfav&type=forum&tsdmapp=1";
		f.browserType = FAVORITE;
		f.inCookies = inCookies;
		f.title = "";
		return f;
	}

	/**
	 * COMPLETE mode: with inCookies null, loadContent sets no cookies, and because onCreateView
	 * clears the cookie store, the page starts without a session.
	 */
	public static BrowserFragment newInstance(String url) {
		BrowserFragment f = new BrowserFragment();
		f.url = url;
		f.browserType = COMPLETE;
		f.inCookies = null; // blank cookie
		f.title = "";
		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The String and int values are written with putSerializable; onCreate reads them back
		// with getString and getInt under the same keys.
		outState.putSerializable("url", url);
		outState.putSerializable("title", title);
		outState.putSerializable("browserType", browserType);
		outState.putSerializable("inCookies", inCookies);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a recreated fragment restores here; a new one keeps the fields its factory set.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url");
			title = savedInstanceState.getString("title");
			browserType = savedInstanceState.getInt("browserType");
			inCookies = (HashMap<String, String>) savedInstanceState.getSerializable("inCookies");
		}
	}

	@Override
	public void onMessage(String msg) {
		switch (msg) {
		case "reload":
			loadContent();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final MainActivity mainActivity = (MainActivity) getActivity();
		view = inflater.inflate(R.layout.fragment_browser, null);
		webView = view.findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// The page's own title replaces the placeholder, and the activity is asked to
				// refresh the title it shows for this fragment.
				BrowserFragment.this.title = title;
				MainActivity mainActivity = (MainActivity) getActivity();
				if (mainActivity != null)
					mainActivity.setContextTitle(BrowserFragment.this);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Only transitions count: the first progress below 100 increments the shared
				// counter and 100 decrements it, while progress values in between change nothing.
				if (progressing) {
					if (newProgress == 100) // onDestroyView调用之后,progressing会设置为false
					{
						mainActivity.decreaseOngoingProgress();
						progressing = false;
					}
				} else {
					if (newProgress != 100) {
						mainActivity.increaseOngoingProgress();
						progressing = true;
					}
				}
			}
		});
		// Clears every cookie in the WebView store, so a page sees only the cookies loadContent
		// sets afterwards.
		CookieManager.getInstance().removeAllCookie(); // TODO only tsdm cookie
														// should be cleared.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the app handled the link and the WebView does not load it;
				// other modes always let the WebView load.
				if (browserType == FAVORITE)
					return util.urlTranslate(url, mainActivity);
				else
					return false;
			}
		});
		// Placeholder title shown until onReceivedTitle reports the page's title.
		title = getString(R.string.annotation_browser);

		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setUserAgentString(util.userAgent);

		// Only a recreated fragment loads here; otherwise nothing loads until loadContent is
		// called, for example through the reload message.
		if (savedInstanceState != null)
			loadContent();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// If the view goes away mid-load, onProgressChanged will not reach 100 to balance the
		// increment, so the counter is decremented here.
		if (progressing) {
			progressing = false;
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.decreaseOngoingProgress();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.discuz_browser, menu);

		// COMPLETE keeps the auth group and drops navigation; the other modes do the reverse.
		if (browserType != COMPLETE)
			menu.removeGroup(R.id.browser_auth);
		else
			menu.removeGroup(R.id.browser_navigation);
		if (browserType == FAVORITE)
			menu.removeItem(R.id.action_copy);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_back:
			webView.goBack();
			break;
		case R.id.action_forward:
			webView.goForward();
			break;
		case R.id.action_reload:
			webView.reload();
			break;
		case R.id.action_copy: {
			MainActivity mainActivity = (MainActivity) getActivity();
			ClipboardManager clipboardManager = (ClipboardManager) mainActivity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
			// The current page url goes to the clipboard as plain text, and returning true skips
			// the superclass handler.
			clipboardManager.setPrimaryClip(ClipData.newPlainText(null, webView.getUrl()));
			return true;
		}
		case R.id.action_complete: {
			final MainActivity mainActivity = (MainActivity) getActivity();
			// Reads the cookies the login page left in the WebView and turns them into a map;
			// util.safe is applied to the string first because getCookie can return null when none
			// exist.
			String cookieStr = CookieManager.getInstance().getCookie("www.belsalin.net");
			final HashMap<String, String> cookies = RequestEx.cookieStrToMap(util.safe(cookieStr));
			String url = "http://www.belsalin.net/member.php?mod=logging&action=login&mobile=yes&tsdmapp=1";
			RequestEx req = makeRequest(url, Request.Method.GET, new OnQueryListener() {
				@Override
				protected boolean onParseJSON(final MainActivity mainActivity, JSONObject mainObj) {
					try {
						JSONObject values = mainObj.getJSONObject("values");
						int uid = values.getInt("uid");
						String userName = values.getString("username"), userGroup = values.getString("usergroup");
						SQLiteDatabase db = mainActivity.userDbHelper.getWritableDatabase();
						// REPLACE inserts the row, or replaces any row that conflicts on a unique
						// key, so logging in again as the same user updates its cookie.
						db.execSQL("REPLACE INTO user (uid,cookie) VALUES (?,?);", new Object[] { uid, RequestEx.cookieMapToStr(cookies) });
						db.execSQL("REPLACE INTO user_meta (uid,username,gtitle) VALUES (?,?,?);", new Object[] { uid, userName, userGroup });
						mainActivity.currentUid = uid;
						mainActivity.switchToUser(mainActivity.currentUid);
						mainActivity.fetchUserMeta();
						mainActivity.activateService();
						// Removes this browser from the back stack, then tells the fragment now in
						// the container to reload so it shows the new account.
						FragmentManager fm = mainActivity.getSupportFragmentManager();
						fm.popBackStackImmediate();
						// As after LoginFragment, the screen underneath shows the new account.
						if (fm.findFragmentById(R.id.container) instanceof DZView)
							((DZView) fm.findFragmentById(R.id.container)).onMessage("reload");
						return true;
					} catch (JSONException e) {
						new AlertDialog.Builder(mainActivity).setMessage("error").show();
						return false;
					}
				}

				@Override
				protected void onError(MainActivity mainActivity, String errMsg, boolean useDict) {
					Toast.makeText(mainActivity, R.string.prompt_oauth_invalid, Toast.LENGTH_SHORT).show();
				}
			}, false, false, false, true);

			// The WebView's cookies go with the request, so the server answers for the session the
			// user just logged into.
			req.addCookie(cookies);
			mainActivity.mQueue.add(req);
			Toast.makeText(mainActivity, R.string.prompt_oauth_check, Toast.LENGTH_SHORT).show();
		}
			// Back, forward, reload and complete all fall through to the superclass after acting.
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDataInvalidate() {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void loadContent() {
		// The help prompt appears only in COMPLETE mode, and only while attached to an activity.
		if (browserType == COMPLETE)
			if (getActivity() != null)
				Toast.makeText((MainActivity) getActivity(), R.string.prompt_oauth_help, Toast.LENGTH_LONG).show();

		if (url != null) {
			Log.v(TAG, "Navigating to " + url);
			if (inCookies != null) {
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				// Each entry becomes one cookie with the forum domain and root path; e.g. key auth
				// with value x yields "auth=x" followed by those attributes.
				for (Map.Entry<String, String> ent : inCookies.entrySet())
					cookieManager.setCookie(url, ent.getKey() + "=" + ent.getValue() + ";Domain=www.belsalin.net;Path=/");
			}
			webView.loadUrl(url);
		}
	}

	@Override
	public String getContextTitle() {
		return title;
	}

	String url, title;
	int browserType;
	HashMap<String, String> inCookies;
	WebView webView;
	View view;
	/**
	 * True while this fragment's load is counted in MainActivity's ongoing-progress total.
	 */
	boolean progressing = false;
}

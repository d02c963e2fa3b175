/*
 * Shows an HTML string passed in the arguments under "data" in a WebView with JavaScript turned
 * off.
 */
package ua.com.vellario.payland.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ua.com.vellario.payland.R;

public class FragmentNews extends Fragment {

	private String data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundle.getString gives null when the key is absent.
		data = getArguments().getString("data");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.news_fragment, null);

		WebView webView = (WebView) v.findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(false);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		// Loading "about:blank" first clears any earlier page. The HTML is then loaded as UTF-8
		// text with no base URL or history URL.
		webView.loadUrl("about:blank");
		webView.setVisibility(View.VISIBLE);
		webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

		return v;
	}

}

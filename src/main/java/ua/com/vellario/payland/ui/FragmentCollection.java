/*
 * Shows a screen with one button and a WebView. The report_type argument picks between the shift
 * report and a collection. A tap opens a progress dialog and runs the matching Terminal call on a
 * new thread, passing it the progress dialog. Once the call returns, the resulting HTML is shown
 * in the WebView on the UI thread and the progress dialog is closed.
 */
package ua.com.vellario.payland.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;

/* Окно с кнопкой запуска отчета или инкассации и фреймом, в который загружается текст отчета */
public class FragmentCollection extends Fragment{

	private ProgressDialog progress;
	private WebView webView;
	private int type;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing report_type reads as 0. Any type other than REPORT_TYPE_SHIFT is treated as a
		// collection, both here and on click.
		type = getArguments().getInt("report_type");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.collection_fragment, null);
		webView = (WebView) view.findViewById(R.id.webView1);
		// JavaScript stays off. Overview mode together with a wide viewport fits the report page
		// to the screen width.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		
		Button btnShowReport = (Button) view.findViewById(R.id.btnShowReport);
		if (type == IConstants.REPORT_TYPE_SHIFT) {
			btnShowReport.setText(getString(R.string.caption_show_report));
		} else {
			btnShowReport.setText(getString(R.string.caption_do_collection));
		}
		
		btnShowReport.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		// A progress dialog left from an earlier tap is closed before a new one replaces
	    		// the field, so repeated taps don't leave an orphan dialog on screen.
	    		if (progress != null){
	    			progress.dismiss();
	    		}
	    		progress = ProgressDialog.show(getActivity(), "", 
	    				getString(R.string.start_loading));
	    		progress.setMessage(getString(R.string.reading_data));
	    		// The Terminal call runs on its own thread to keep the UI thread free while it
	    		// works.
	    		new Thread() {
	    			public void run() {
	    				Terminal t = Terminal.getInstance();
	    				String report;
	    				if (type == IConstants.REPORT_TYPE_SHIFT) {
	    					report = t.getReportShift(progress);
	    				} else {
	    					report = t.doCollection(progress);
	    				}
	    				// The anonymous Runnable can only capture a final local, so the result is
	    				// copied into one.
	    				final String reportText = report;
	    				// post runs the block on the WebView's UI thread, since views must not be
	    				// touched from the worker thread.
	    				webView.post(new Runnable() {
	    					public void run() {
	    						// Loading about:blank first clears any earlier report before the
	    						// new HTML is loaded.
	    						webView.loadUrl("about:blank");
	    						webView.setVisibility(View.VISIBLE);
	    						webView.loadDataWithBaseURL(null, reportText, "text/html", "utf-8", null);
	    						progress.dismiss();
	    					}
	    				});

	    			}
	    		}.start();
			}
		});
		return view;
	}
	
}

/*
 * Builds a report screen whose controls depend on the report type from the arguments. Types 0 and
 * 1 take a from and to date, type 2 takes a single date, and the shift type takes no dates. The
 * date buttons open pickers that update dateFrom or dateTo and the button labels. The load button
 * shows a progress dialog and fetches the report HTML from the Terminal singleton on a background
 * thread. It then posts the HTML to the WebView on the UI thread, where the dialog is dismissed.
 */
package ua.com.vellario.payland.ui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;

public class FragmentReport extends Fragment {
    /**
     * Pattern for the button labels; for example, 3 March 2013 shows as "03.03.13".
     */
    private static final String DD_MM_YY = "dd.MM.yy";
    
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getInt("report_type");
    }

    /**
     * Set in onCreate from "report_type" (0 when absent) and read by onCreateView and the loader
     * thread.
     */
    private int type;
    private TextView tvInfoText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reportfragment, null);

        dateFrom = Calendar.getInstance().getTime();
        dateTo = Calendar.getInstance().getTime();

        // date picker
        final Calendar c = Calendar.getInstance();
        // The pickers start at today's date. Both pickers share these three fields, so each one
        // opens at the last date picked in either of them.
        myYear = c.get(Calendar.YEAR);
        myMonth = c.get(Calendar.MONTH);
        myDay = c.get(Calendar.DAY_OF_MONTH);

        // Both dates start as the current moment, time of day included.
        dateFrom = c.getTime();
        dateTo = c.getTime();

        // top text for information
        tvInfoText = (TextView) v.findViewById(R.id.tvInfoText);

        // date from
        btnFrom = (Button) v.findViewById(R.id.btnFrom);
        btnFrom.setText(formatDateToString(c.getTime()));
        btnFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog tpd = new DatePickerDialog(
                        getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {
                                myYear = year;
                                myMonth = monthOfYear;
                                myDay = dayOfMonth;
                                Calendar cal = Calendar.getInstance();
                                // cal.set changes only year, month and day, so the chosen date
                                // keeps the current time of day.
                                cal.set(myYear, myMonth, myDay);
                                dateFrom = cal.getTime();
                                btnFrom.setText(formatDateToString(dateFrom));
                            }
                        }, myYear, myMonth, myDay);
                tpd.show();
            }
        });

        // date to
        btnTo = (Button) v.findViewById(R.id.btnTo);
        btnTo.setText(formatDateToString(c.getTime()));
        btnTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog tpd = new DatePickerDialog(
                        getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {
                                myYear = year;
                                myMonth = monthOfYear;
                                myDay = dayOfMonth;
                                Calendar cal = Calendar.getInstance();
                                cal.set(myYear, myMonth, myDay);
                                dateTo = cal.getTime();
                                btnTo.setText(formatDateToString(dateTo));
                            }
                        }, myYear, myMonth, myDay);
                tpd.show();
            }
        });

        btnCustomPeriod = (Button) v.findViewById(R.id.btnCustomPeriod);
        btnCustomPeriod.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Any earlier dialog is dismissed before a new one is shown, so repeated taps
                // leave a single dialog open.
                if (progress != null)
                    progress.dismiss();
                progress = ProgressDialog.show(getActivity(), "",
                        getString(R.string.start_loading));
                progress.setMessage(getString(R.string.reading_data));

                // The report is read off the UI thread, with the progress dialog passed to the
                // Terminal calls. dateFrom, dateTo and type are read here as they stand when the
                // thread runs.
                new Thread() {
                    @Override
                    public void run() {
                        String report;
                        Terminal t = Terminal.getInstance();
                        // type 10 is the shift report, the others take a date range
                        if (type != IConstants.REPORT_TYPE_SHIFT)
                            report = t.getReport(type, dateFrom, dateTo,
                                    progress);
                        else
                            report = t.getReportShift(progress);

                        final String s = report;

                        // post runs the page load and the dismissal on the UI thread, because
                        // views must not be touched from the loader thread.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("about:blank");
                                webView.setVisibility(View.VISIBLE);
                                webView.loadDataWithBaseURL(null, s,
                                        "text/html", "utf-8", null);
                                progress.dismiss();
                            }
                        });
                    }
                }.start();

            }
        });

        webView = (WebView) v.findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(false);
        // Overview mode with a wide viewport starts zoomed out, so a wide report page fits the
        // screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        v.findViewById(R.id.loButtonsInfo).setVisibility(View.VISIBLE);

        // The type also decides what is sent. Type 2 hides the "to" button and clears dateTo, so
        // getReport gets only dateFrom. The shift type hides all date controls and clears both
        // dates, since getReportShift takes none.
        switch (type) {
        case 0:
            tvInfoText.setText(getString(R.string.menu_report1));
            btnFrom.setEnabled(true);
            btnTo.setEnabled(true);
            break;
        case 1:
            tvInfoText.setText(getString(R.string.menu_report2));
            btnFrom.setEnabled(true);
            btnTo.setEnabled(true);
            break;
        case 2:
            tvInfoText.setText(getString(R.string.menu_report3));
            v.findViewById(R.id.tw_data_divider).setVisibility(View.GONE);
            btnTo.setVisibility(View.GONE);
            // For type 2, dateFrom is reset to the current moment.
            dateFrom = Calendar.getInstance().getTime();
            dateTo = null;
            break;
        case IConstants.REPORT_TYPE_SHIFT:
            v.findViewById(R.id.tw_data_divider).setVisibility(View.GONE);
            v.findViewById(R.id.loButtonsInfo).setVisibility(View.GONE);
            btnFrom.setEnabled(false);
            btnFrom.setVisibility(View.GONE);
            btnTo.setEnabled(false);
            btnTo.setVisibility(View.GONE);
            dateFrom = null;
            dateTo = null;
            break;
        }

        return v;
    }

    /**
     * A new formatter is created on each call, using the device's default locale.
     */
    private String formatDateToString(Date date) {
        return new SimpleDateFormat(DD_MM_YY, Locale.getDefault())
                .format(date);
    }

    private ProgressDialog progress;
    private Button btnTo;
    private Button btnFrom;
    private Button btnCustomPeriod;

    /**
     * These starting values are replaced with today's date in onCreateView before any picker can
     * open.
     */
    private int myYear = 2013;
    private int myMonth = 2;
    private int myDay = 3;
    private Date dateFrom;
    private Date dateTo;
}

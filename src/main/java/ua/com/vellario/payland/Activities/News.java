/*
 * Shows a FragmentNews in the news_activity layout, with the terminal number in the title and the
 * balance as the subtitle.
 */
package ua.com.vellario.payland.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.ui.AbstractActivity;
import ua.com.vellario.payland.ui.FragmentNews;

public class News extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_activity);
        getSupportActionBar().setTitle(getString(R.string.app_name) + " #" + Terminal.getInstance().getTerminal());
        // Unlike BTSettings, this call is not guarded, so any exception from getBalanceString
        // propagates out of onCreate.
        getSupportActionBar().setSubtitle(Terminal.getInstance().getBalanceString());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
        FragmentNews fragment = new FragmentNews();
        fragment.setArguments(getIntent().getExtras());
        fTrans.add(R.id.fragment, fragment);
        fTrans.commit();
    }
}

package ua.com.vellario.payland.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ua.com.vellario.payland.AppTest;
import ua.com.vellario.payland.R;

public class StartTest extends AppTest {
    @Test
    public void freshDeviceAsksForRegistration() {
        MenuActivity a = start();
        TextView help = (TextView) a.findViewById(R.id.tvinform);
        assertEquals(a.getString(R.string.helper_unregister), help.getText().toString());
        assertNotNull(fragment(a, DialogRegisterDevice.class));
        assertEquals("Payland", a.getSupportActionBar().getTitle().toString());
        ListView settings = (ListView) a.findViewById(R.id.lw_settings);
        assertTrue(settings.getAdapter().getCount() > 3);
    }
}

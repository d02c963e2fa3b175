/*
 * Checks what a device that has never registered shows on first start: the unregistered help text,
 * the registration dialog, the bare "Payland" title and a settings drawer with more than three
 * rows. It then reads the settings table straight from DbHelper's database, ordered by id.
 */
package ua.com.vellario.payland.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ua.com.vellario.payland.AppTest;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.db.DbHelper;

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
        // the new database holds both settings rows: locale and history length
        Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery("select value from settings order by id", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) rows.append(c.getString(0)).append(';');
        c.close();
        assertEquals("ru;100;", rows.toString());
    }
}

/*
 * Checks printing receipts and the printer settings screen against shadowed Bluetooth devices.
 * Before each test, two paired devices are set up on an enabled adapter. A test then either works
 * the settings screen, or sells through Terminal and presses print on the sale's status screen.
 * What the app sent is read back from the device's shadow socket and compared with the expected
 * text, encoded in the charset the settings chose. Settings are persisted in
 * payland.printers.json, or through Terminal.savePrinterSettings, and the selected MAC decides
 * which device's stream the test reads.
 */
package ua.com.vellario.payland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import ua.com.vellario.payland.Activities.BTSettings;
import ua.com.vellario.payland.Activities.OpList;
import ua.com.vellario.payland.ui.BlueToothSettings;
import ua.com.vellario.payland.ui.FragmentSaleStatus;
import ua.com.vellario.payland.ui.MenuActivity;
import ua.com.vellario.payland.ui.TextsAndRadioAdapter;

/** Jobs 11 (receipt) and 12 (printer settings); Bluetooth shadows stand in for the printers. */
public class PrinterTest extends AppTest {
    private static final String MAC1 = "00:11:22:33:44:55", MAC2 = "66:77:88:99:AA:BB";
    /**
     * Index 0 is MAC1, named "Kitchen", and index 1 is MAC2, named "Printer-58". The LinkedHashSet
     * keeps this order, and the tests rely on list row 1 being Printer-58.
     */
    private BluetoothDevice[] printers;

    /** Two paired devices on an enabled adapter, the Bluetooth permission granted. */
    @Before
    public void pairPrinters() {
        // The permission grant lets the app read and connect to bonded devices without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        printers = new BluetoothDevice[] {ShadowBluetoothDevice.newInstance(MAC1), ShadowBluetoothDevice.newInstance(MAC2)};
        shadowOf(printers[0]).setName("Kitchen");
        shadowOf(printers[1]).setName("Printer-58");
        Set<BluetoothDevice> set = new LinkedHashSet<BluetoothDevice>();
        set.add(printers[0]);
        set.add(printers[1]);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        shadowOf(bt).setBondedDevices(set);
    }

    /** What the app wrote to the printer's socket, read as the given charset. */
    private static String printed(BluetoothDevice d, String charset) throws Exception {
        // Only what is currently available on the sink is read. Checking available() before each
        // read keeps the loop from blocking once the app has stopped writing.
        InputStream in = shadowOf(d.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; in.available() > 0 && (n = in.read(b)) > 0;) out.write(b, 0, n);
        return new String(out.toByteArray(), charset);
    }

    /** The text as the printer gets it in this charset (unmappable letters become '?'). */
    private static String in(String charset, String text) throws Exception {
        return new String(text.getBytes(charset), charset);
    }

    private static String center(String s) {
        // The string is padded on the left so it centres in 24 columns, with odd space rounding
        // down. For example, "коштів" has 6 characters and gets 9 spaces. The string must be at
        // most 24 characters long, or substring throws.
        return "                        ".substring(0, (24 - s.length()) / 2) + s + "\n";
    }

    /** Sells through Terminal and opens the sale's status screen as OpList does. */
    private static FragmentSaleStatus status(PaylineOperation op, long pid, long amount, String phone) throws Exception {
        // A null phone means a card or voucher sale. Otherwise the phone is entered and the sale
        // goes online. settle() lets the sale finish before OpList opens its row by database id.
        Terminal t = Terminal.getInstance();
        op.setProduct(t.findProductById(pid));
        if (phone != null) op.setSimpleFieldValue(phone);
        op.calcAndSetAmounts(amount);
        if (phone == null) t.sellCard(op, null);
        else t.sellOnline(op, null);
        settle();
        OpList l = Robolectric.buildActivity(OpList.class).setup().get();
        l.onOperationClick(op.getDbRowId());
        settle();
        return fragment(l, FragmentSaleStatus.class);
    }

    @Test
    public void printerSettingsSavePrinterAndCharsetAndPrintTestPage() throws Exception {
        MenuActivity a = login("1048213907", "cashier", "12345");
        drawer(a, R.string.printer);
        BlueToothSettings f = fragment(next(a, BTSettings.class), BlueToothSettings.class);
        TextsAndRadioAdapter list = (TextsAndRadioAdapter) f.getListView().getAdapter();
        assertEquals(2, list.getCount());
        TextsAndRadioAdapter.TextsAndRadio row = list.getItem(1);
        // Before any choice, a paired device shows its name, its MAC and the default Cp1251, and
        // is unchecked.
        assertEquals("Printer-58 " + MAC2 + " Cp1251 false", row.text1 + " " + row.text2 + " " + row.text3 + " " + row.checked);

        // No printer is selected yet, so the test page prints nothing and only the toast appears.
        click(f, R.id.btnPrintTestPage);
        assertEquals(a.getString(R.string.bt_caption_text), ShadowToast.getTextOfLatestToast());

        // Clicking row 1 opens the charset dialog. Choosing item 1 and confirming saves Cp866, as
        // the file shows, and selects that device.
        shadowOf(f.getListView()).performItemClick(1);
        AlertDialog charsets = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(charsets.getListView()).performItemClick(1);
        charsets.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The file keeps the selected MAC under "selected" and one charset per MAC. The untouched
        // MAC1 is still written with the default Cp1251.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                new File(a.getFilesDir(), "payland.printers.json").toPath()), "UTF-8"));
        assertEquals(MAC2, saved.getString("selected"));
        assertEquals("Cp866", saved.getString(MAC2));
        assertEquals("Cp1251", saved.getString(MAC1));

        click(f, R.id.btnPrintTestPage);
        // The page is decoded in the saved charset. It must carry only the Cp866 sample line, not
        // a Cp1251 one.
        String page = printed(printers[1], "Cp866");
        assertTrue(page, page.contains("\nCp866: Тестовая строка\n"));
        assertFalse(page, page.contains("Cp1251: Тестовая строка\n"));

        drawer(a, R.string.printer);
        // A fresh settings screen has to reload the saved choice, showing Cp866 with its radio
        // checked.
        row = ((TextsAndRadioAdapter) fragment(next(a, BTSettings.class), BlueToothSettings.class)
                .getListView().getAdapter()).getItem(1);
        assertEquals("Cp866 true", row.text3 + " " + row.checked);
    }

    /** With Bluetooth off the screen switches it on, and lists the paired devices once it is on. */
    @Test
    public void printerSettingsWithBluetoothOff() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // The paired set is kept aside here so it can be restored once the adapter reports being
        // on.
        Set<BluetoothDevice> paired = bt.getBondedDevices();
        shadowOf(bt).setEnabled(false);
        shadowOf(bt).setBondedDevices(new LinkedHashSet<BluetoothDevice>()); // none known while off
        MenuActivity a = start();
        drawer(a, R.string.printer);
        BTSettings s = next(a, BTSettings.class);
        ListView list = fragment(s, BlueToothSettings.class).getListView();
        // Just opening the screen must switch the adapter on, while the list stays empty because
        // there are no bonded devices yet.
        assertTrue(bt.isEnabled());
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(bt).setBondedDevices(paired);
        // The list fills only after the STATE_ON broadcast, which shows the screen reloads on that
        // event and not merely on start.
        s.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        settle();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void noBluetoothShowsTheNotice() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MenuActivity a = start();
        drawer(a, R.string.printer);
        BTSettings s = next(a, BTSettings.class);
        assertEquals(View.VISIBLE, s.findViewById(R.id.txtNoBluetooth).getVisibility());
        assertEquals(View.GONE, s.findViewById(android.R.id.list).getVisibility());
    }

    /** Voucher 1107 has no template: the default card one, its Fee row dropped (no fee). */
    @Test
    public void receiptOfAVoucherGoesToTheSelectedPrinterInItsCharset() throws Exception {
        login("1048213907", "cashier", "12345");
        PaylineOperation op = new PaylineOperation();
        FragmentSaleStatus f = status(op, 1107, 3000, null);

        click(f, R.id.btnPrint);
        // With no printer selected, print sends the user to BTSettings instead of printing.
        assertEquals(BTSettings.class.getName(), shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getClassName());

        Terminal.PrinterInfo p = new Terminal.PrinterInfo();
        p.macAddress = MAC1;
        p.charsetName = "KOI8-R";
        // Selecting MAC1 with KOI8-R routes the next print to printers[0] in that charset.
        Terminal.getInstance().savePrinterSettings(MAC1, new Terminal.PrinterInfo[] {p});
        click(f, R.id.btnPrint);
        // The expected receipt is built in the same charset round trip that the printer receives.
        // The amount 3000 prints as 30.00 in both the sum and total rows, and there is no fee row.
        assertEquals(in("KOI8-R", center("КАРТКА") + center("ПОПОВНЕННЯ РАХУНКУ")
                + center("Термінал " + Terminal.getInstance().getTerminal()) + center("Карта Линк 30 грн")
                + center(op.getDateTimeStr()) + "Серійний:" + op.getCardSerial() + "\nКод поповнення:\n   "
                + op.getCardSecret() + "\n\nСума:           30.00\n---------\nУсього:         30.00\n\n"
                + "id картки:" + op.getServerRRN() + "\n\nЗбережіть чек до зарахування\n" + center("коштів") + "\n\n\n"),
                printed(printers[0], "KOI8-R"));
    }

    /** 1101's downloaded template online_ua: widths, 24-character rows (no newline), the Fee row's marker. */
    @Test
    public void receiptFillsTheDownloadedTemplate() throws Exception {
        login("1048213907", "cashier", "12345");
        // An empty info array selects MAC2 with no saved charset, so the receipt is decoded as the
        // default Cp1251.
        Terminal.getInstance().savePrinterSettings(MAC2, new Terminal.PrinterInfo[0]);
        PaylineOperation op = new PaylineOperation();
        click(status(op, 1101, 1000, "(050)123-45-67"), R.id.btnPrint);
        // The sum and dash rows are exactly 24 characters, so no newline follows them. The fee on
        // 1000 is 1.00, which makes the total 11.00.
        assertEquals(center("ПАЙЛЕНД") + center("Термінал " + Terminal.getInstance().getTerminal())
                + center("Звезда Мобайл") + center(op.getDateTimeStr()) + "Рахунок:(050)123-45-67\n\n"
                + "Сума:              10.00Комісія:         1.00\n------------------------Усього:        11.00\n"
                + "Квитанція: " + op.getServerRRN() + "\n" + center("Дякуємо!") + "\n\n\n",
                printed(printers[1], "Cp1251"));
    }
}

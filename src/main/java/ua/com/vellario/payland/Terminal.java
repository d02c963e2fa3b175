/*
 * Holds the whole state of one payment terminal as a single shared instance: registration identity
 * and DES key, login session, product catalog, icon bitmaps and printer settings. init must run
 * first, because it sets the files folder and context and derives the key that protects the stored
 * settings. load then restores the terminal id, key and sysCode from the settings JSON, and after
 * them the products, icons and printer choices. register and login populate identity and session,
 * after which the catalog, sale, status and report methods build JSON messages and send them
 * through PaylineConnection to a host chosen by sysCode. Long operations report progress through
 * an optional ProgressDialog updated on the UI thread.
 */
package ua.com.vellario.payland;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ua.com.vellario.payland.db.DbHelper;
import ua.com.vellario.payland.ui.Utils;

public class Terminal {
    /**
     * File names are resolved against appFilesDir_; the three TAG_FS_ values are the JSON keys
     * that save writes and load reads back from the settings file.
     */
    private static final String TAG_SETTINGS_FILE = "payland.main.json";
    private static final String TAG_FS_TERMINAL = "terminal";
    private static final String TAG_FS_KEY = "key";
    private static final String TAG_FS_SYSCODE = "syscode";
    private static final String TAG_PRODUCTS_FILE = "products.json";
    private static final String TAG_PRINTER_FILE = "payland.printers.json";
    /**
     * Null until load parses the printer file or savePrinterSettings rebuilds it; holds a
     * "selected" key plus one MAC-address-to-charset entry per known printer.
     */
    private JSONObject _printer_json = null;

    /**
     * Created eagerly, so the static USSD and address helpers can read sysCode through
     * getInstance() without any init having run.
     */
    private static Terminal instance = new Terminal();
    public static Terminal getInstance() {
        return instance;
    }

    /**
     * Selects the server, test host, icon host, news feed and USSD tables; "00", or any code not
     * listed, takes the final else branch of each address method.
     */
    private String sysCode = "00";

    private String modelName;
    private String osVersion;
    /**
     * The catalog arrays stay null until processProducts fills them, and register or a failed
     * product parse set them back to null, so readers must allow for null.
     */
    private Product[] products = null;
    private String[] productGroups = null;
    private Integer[] productGroupIds = null;
    private String[] templateNames = null;
    private String locationString = null;
    /**
     * Negative means no usable fix; postLocation returns without sending anything while this is
     * below zero.
     */
    private float locationAccuracy = -1;
    /**
     * Must be set through setLocale before isUA is called, because isUA compares it directly.
     */
    private String locale; // e.g. "ua"

    public static final int INTENT_REQ_USSD_RES = 10;
    public static final int INTENT_BT_ENABLE = 11;

    /**
     * Maps a product icon file path to its scaled Bitmap; rebuilt from scratch by loadIconCache
     * and null when there are no products.
     */
    HashMap<String, Bitmap> iconsCache = null;

    /**
     * Carries the error code and text taken from a server JSON reply, or one synthesised locally
     * when a request fails.
     */
    public class ServerAnswer {
        public boolean isSuccess () {
            // Both 0 and 923 count as success; sellCard turns 923 into the IN_PROCESS state, and
            // the sale methods use 923 as the default when the reply has no "error" key.
            return (0 == errCode || 923 == errCode);
        }

        public ServerAnswer(int errCode, String errMessage) {
            this.errMessage = errMessage;
            this.errCode = errCode;
        }

        public int getErrCode() {
            return errCode;
        }

        public void setErrCode(int errCode) {
            this.errCode = errCode;
        }

        public String getErrMessage() {
            return errMessage;
        }

        /**
         * The constructor always overwrites these defaults, so -1 and "" are never seen through an
         * instance.
         */
        private int errCode = -1;
        private String errMessage = "";
    }

    public ServerAnswer createAnswer (int errCode, String errMessage) {
        return new ServerAnswer (errCode, errMessage);
    }

    /**
     * Created lazily by loadBalanceInfo and reused afterwards; getBalanceString ignores it unless
     * isValid is set.
     */
    protected BalanceInfo balanceInfo = null;
    private String terminalId = null;
    /**
     * The 8-byte DES key used by sign; it is assigned only by load, and only when the stored key
     * decrypts to exactly 8 bytes.
     */
    private byte[]key = null;

    /**
     * A null location sets the accuracy to -1 but keeps the previous locationString, which
     * postLocation then ignores because of the accuracy check.
     */
    public void setLocation (Location location) {
        if (null == location) {
            locationAccuracy = -1;
        } else {
            try {
                // Stored as "latitude,longitude" in default double formatting and sent unchanged
                // as the "loc" field.
                locationString = location.getLatitude() + "," + location.getLongitude();
                locationAccuracy = location.getAccuracy();
            } catch (Exception ignored) {
                Log.d("Terminal", "Error:" + ignored.getMessage());
            }
        }
    }

    /**
     * Returns an empty string unless a valid balance has been loaded; amounts are in hundredths,
     * as stored by loadBalanceInfo.
     */
    public String getBalanceString () {
        String s = "";
        if (balanceInfo != null && balanceInfo.isValid) {
            try {
                String sBal = "";
                long balanceN = balanceInfo.networkBalance;
                long balanceC = balanceInfo.personalBalance;
                // Equal balances are shown once; otherwise the personal balance comes first, e.g.
                // personal 1050 and network 2000 give amountToString(1050) + " / " +
                // amountToString(2000).
                if (balanceN == balanceC) {
                    sBal = Tools.amountToString (balanceN);
                } else {
                    sBal = Tools.amountToString (balanceC) + " / " + Tools.amountToString (balanceN);
                }

                // Needs the context from init; any failure here, such as a missing context, leaves
                // the result as "".
                String fmt = context.getString (R.string.balance);
                s = fmt + ": " + sBal;
            } catch (Exception ignored) {
            }
        }
        return s;
    }

    private PaylineOperation currentOperation;

    public PaylineOperation getCurrentOperation() {
        return currentOperation;
    }

    public void setCurrentOperation(PaylineOperation op) {
        currentOperation = op;
    }

    public void setLocale (String loc) {
        locale = loc;
    }

    /**
     * Throws if setLocale has not been called, because locale starts as null.
     */
    public boolean isUA() {
        return locale.equals("ua");
    }

    /**
     * True for sysCode "10" or "01", the two codes that getTestConnectionHost maps to the same
     * host.
     */
    public boolean getIsUAServ () {
        return sysCode.equals("10") || sysCode.equals("01");
    }

    public boolean isTM() {
        return sysCode.equals("77");
    }

    /**
     * Only looks up what loadIconCache has already decoded; it returns null for an empty path, for
     * a path not in the map, and before the cache is built.
     */
    public Bitmap getBitmapFromCache (String filePath) {
        Bitmap b = null;
        if (Tools.isEmpty(filePath)) return null;
        if (iconsCache != null) {
            try {
                b = iconsCache.get(filePath);
            } catch (Exception ignored) {}
        }
        return b;
    }

	////// BASE FUNC
    public boolean isRegistered () {
        // A terminal counts as registered once load has accepted a non-blank terminal name; init
        // clears it, so this is false until load succeeds.
        return (null != terminalId && terminalId.trim().length() != 0);
    }

    public String getTerminal () {
        return terminalId;
    }

    private String appVersion = "1.0";
    public String getAppVersion (){
        return appVersion;
    }

    /**
     * Set by setSession after login and cleared by logoff, which also runs after every
     * registration.
     */
    public boolean isLoggedIn () {
        return (null != session && session.trim().length() != 0);
    }

    public String[] getProductGroups () {
        return productGroups;
    }

    public Integer[] getProductGroupIds () {
        return productGroupIds;
    }

    /**
     * Linear scan; if products is still null the loop throws, the catch swallows it, and the
     * method returns null, just as when no product matches.
     */
    public Product findProductByDbId (long productDbId) {
        try {
            for (Product item: products) {
                if (item.getDbId() == productDbId) {
                    return item;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Same scan as findProductByDbId, but it matches the server product id ("pid") instead of the
     * database id.
     */
    public Product findProductById (long productId) {
        try {
            for (Product item: products) {
                if (item.getProductId() == productId) {
                    return item;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    private String IMEI = null;
    /**
     * First 8 bytes of the MD5 of IMEI, computed in init; save uses it as the DES key to encrypt
     * the terminal key, and load uses it to decrypt it.
     */
    private byte[] derivedIMEI = null;
    private String session = null;
    /**
     * mPrevSession is written here but never cleared, so after logoff getPrevSession still returns
     * the last session handed out.
     */
    public void setSession (String session){ this.session = session;
        mPrevSession = session;
    }
    private String mPrevSession;

    public String getSysCode() {
        return sysCode;
    }
    public String getSession (){ return session; }

    public String getPrevSession() {
        return mPrevSession;
    }

    private String currentLogin;

    public String getCurrentLogin (){
        return currentLogin;
    }

    private Context context;

    public Context getContext() {
        return context;
    }

    /**
     * Must run before load, register or any network call: it sets the files folder, the context
     * and the IMEI-derived key, and it resets session and terminalId so the terminal reads as
     * unregistered until load is called.
     */
    public void init (String appFilesDir, String imei, String version, Context ctx) {
        appFilesDir_ = appFilesDir;
        session = null;
        terminalId = null;
        context = ctx;

        // A null IMEI is replaced by a fixed eight-character string so that the digest below and
        // the "serial", "imei" and "m-v-i" fields always have a value.
        if (null != imei) {
            IMEI = imei;
        } else {
            IMEI = "00000000";
        }

        if (null != version && version.trim().length() != 0) {
            appVersion = version;
        }

        try {
            // DES takes an 8-byte key while MD5 yields 16 bytes, so only the first half of the
            // digest is kept; the catch below also leaves an 8-byte array.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashIMEI = md.digest(IMEI.getBytes("UTF-8"));
            derivedIMEI = new byte[8];
            System.arraycopy(hashIMEI, 0, derivedIMEI, 0, 8);
        } catch (Exception ignored) {
            derivedIMEI = "00000000".getBytes();
        }

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // If MODEL already begins with MANUFACTURER, only the model is used; otherwise the result
        // is the conditionally capitalised manufacturer, a space, then the model.
        if (model.startsWith(manufacturer)) {
            modelName = Tools.conditionalCapitalize(model);
        } else {
            modelName = Tools.conditionalCapitalize(manufacturer) + " " + model;
        }

        osVersion = Build.VERSION.RELEASE;
    }

    private String appFilesDir_ = null;
    /**
     * Both blocks swallow every failure, so a missing or damaged settings file leaves the terminal
     * unregistered and also skips the product and icon loading placed inside the first try; the
     * printer file is read independently.
     */
    public void load () {
        try {
            File secFile = new File (appFilesDir_, TAG_SETTINGS_FILE);

            FileInputStream stream = new FileInputStream(secFile);
            String json_text;
            try {
                FileChannel fc = stream.getChannel();
                // Maps the whole file read-only and decodes it with the platform default charset
                // before parsing it as JSON.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                json_text = Charset.defaultCharset().decode(bb).toString();
            } finally {
                stream.close();
            }

            JSONObject jObj = new JSONObject (json_text);
            String termName = jObj.optString (TAG_FS_TERMINAL, "");
            String _sysCode = jObj.optString(TAG_FS_SYSCODE, "00");
            // The key is stored as Base64 of the DES-encrypted key; it is decrypted with
            // derivedIMEI, so settings only load on a device whose IMEI produces the same digest.
            byte[] termKey = Base64.decode (jObj.optString (TAG_FS_KEY, ""), Base64.DEFAULT);
            termKey = des_decrypt (derivedIMEI, termKey);

            // The terminal id, key and sysCode are accepted together or not at all; a blank name
            // or a key that is not 8 bytes leaves the previous values in place.
            if (termName.trim().length() != 0 && null != termKey && 8 == termKey.length) {
                terminalId = termName;
                key = termKey;
                sysCode = _sysCode;
            }

            // Reloads the catalog from its own file and then rebuilds the icon cache, which
            // depends on the products just parsed.
            loadProductsFromFile();
            loadIconCache();
        } catch (Exception ignored) {
        }

        // Reads the printer JSON separately, so a missing printer file only leaves _printer_json
        // null, and the charset and selection getters then fall back to their defaults.
        try {
            File printerFile = new File (appFilesDir_, TAG_PRINTER_FILE);
            FileInputStream stream = new FileInputStream(printerFile);
            String json_text;
            try {
                FileChannel fc = stream.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                json_text = Charset.defaultCharset().decode(bb).toString();
            } finally {
                stream.close();
            }
            _printer_json = new JSONObject(json_text);
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the in-memory printer JSON before writing it, so the getters reflect the new choice
     * even when the file write fails and the exception is swallowed.
     */
    public void savePrinterSettings (String selectedMacAddress, PrinterInfo[] savedOtherPrinters) {
        _printer_json = new JSONObject();
        try {
            _printer_json.put ("selected", selectedMacAddress);
            // Each remembered printer becomes a top-level key named by its MAC address, with its
            // charset as the value, beside the "selected" entry.
            for (PrinterInfo item : savedOtherPrinters) {
                _printer_json.put(item.macAddress, item.charsetName);
            }
            File printerFile = new File (appFilesDir_, TAG_PRINTER_FILE);
            if (null != printerFile.getParentFile()) {
                printerFile.getParentFile().mkdirs();
            }

            if (!printerFile.exists()) {
                printerFile.createNewFile();
            }

            FileOutputStream stream = new FileOutputStream(printerFile);
            try {
                stream.write (_printer_json.toString().getBytes("UTF-8"));
            } finally {
                stream.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Falls back to "Cp1251" both when no printer file has been loaded and when this MAC address
     * has no stored entry.
     */
    public String getPrinterCharset (String macAddress) {
        if (_printer_json != null) {
            return _printer_json.optString (macAddress, "Cp1251");
        } else {
            return "Cp1251";
        }
    }

    /**
     * Returns "" when nothing is stored, which callers can treat as no selected printer.
     */
    public String getPrinterMacSelected () {
        if (_printer_json != null) {
            return _printer_json.optString("selected", "");
        } else {
            return "";
        }
    }

    public static class PrinterInfo {
        public String macAddress;
        public String charsetName;
    }

    public Object getAppDir() {
		return appFilesDir_;
	}

    /**
     * Amounts are whole hundredths, produced in loadBalanceInfo by rounding the server's decimal
     * strings multiplied by 100.
     */
    public static class BalanceInfo {
        boolean isValid = false;
        long networkBalance;
        long personalBalance;
        long overdraft;
    }

    /**
     * Only sysCodes "10" and "77" have product ids that allow USSD activation; every other code
     * returns false, and the id lists match the ones getUSSDForCardActivation answers for.
     */
    public static boolean mayActivateCardViaUSSD (int productId) {
        boolean rc = false;
        if (Terminal.getInstance().getSysCode().equals("10")) {
            switch (productId) {
                case 1107:
                case 1127:
                case 1128:
                case 1129:
                case 1125:
                case 1126:
                case 1124:
                case 1122:
                case 1123:
                case 1121:
                case 1120:
                case 1119:
                case 1118:
                case 1117:
                case 1191:
                    rc = true;
                    break;
            }
        } else if (Terminal.getInstance().getSysCode().equals("77")) {
            switch (productId) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    rc = true;
                    break;
            }
        }
        return rc;
    }

    /**
     * Returns the USSD template for the product under the current sysCode, or null when that pair
     * has no entry; the angle-bracket parts of the template are left unfilled here.
     */
    public static String getUSSDForCardActivation (int productId) {
        String rc = null;
        if (Terminal.getInstance().getSysCode().equals("77")) {
            switch (productId) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    rc = "*112#<SECRET>#<MSISDN>";
                    break;
            }
        } else if (Terminal.getInstance().getSysCode().equals("10")) {
            // Under sysCode "10", ids 1107 and 1191 share one template and the remaining listed
            // ids share a second one.
            switch (productId) {
                case 1107:
                case 1191:
                    rc = "*126*<SECRET>*38<MSISDN>";
                    break;
                case 1127:
                case 1128:
                case 1129:
                case 1125:
                case 1126:
                case 1124:
                case 1122:
                case 1123:
                case 1121:
                case 1120:
                case 1119:
                case 1118:
                case 1117:
                    rc = "*111*1*<SECRET>*38<MSISDN>";
                    break;
            }
        }
        return rc;
    }

    /**
     * Unknown sysCodes fall through to the same host as "10"; the instance overload below passes
     * the current sysCode.
     */
    public static String getTestConnectionHost(String sysCode) {
        if (sysCode.equals ("10")) {
            return "http://service-a.example";
        } else if (sysCode.equals ("01")) {
            return "http://service-a.example";
        } else if (sysCode.equals ("20")) {
            return "http://tm.service-c.example";
        } else if (sysCode.equals ("21")) {
            return "http://192.168.40.49";
        } else if (sysCode.equals ("22")) {
            return "http://192.168.40.49";
        } else if (sysCode.equals ("77")) {
            return "http://service-a.example";
        } else  {
            return "http://service-a.example";
        }
    }

    public String getTestConnectionHost() {
        return getTestConnectionHost(sysCode);
    }

    /**
     * Base address for every PaylineConnection JSON message sent by this class; a sysCode not
     * listed falls back to the "10" address.
     */
    public static String getServerAddress(String sysCode) {
        if (sysCode.equals ("10")) {
            return "http://p.service-a.example";
        } else if (sysCode.equals ("15")) {
            return "http://p.service-b.example";
        } else if (sysCode.equals ("01")) {
            return "http://203.0.113.10:8088";
        } else if (sysCode.equals ("20")) {
            return "http://tm-h1.service-c.example";
        } else if (sysCode.equals ("21")) {
            return "http://192.168.40.49:8088";
        } else if (sysCode.equals ("22")) {
            return "http://tm-h2.service-c.example";
        } else if (sysCode.equals ("77")) {
            return "http://tm-h1.service-d.example";
        } else  {
            return "http://p.service-a.example";
        }
    }

    public String getServerAddress() {
        return getServerAddress(sysCode);
    }

    /**
     * Only sysCode "10" has a news feed; the URL embeds the current session and terminal id, so it
     * is meaningful only after login, and every other code gets "".
     */
    public String getNewsAddress () {
        if (sysCode.equals ("10")) {
            return "https://portal.service-c.example/news/actual_for_user/" + session + "?term=" + terminalId;
        } else {
            return "";
        }
    }

    /**
     * Base URL ending in "/"; loadIconsPack and loadIcons append the icon file name directly to
     * it.
     */
    public String getWebIconAddress() {
        if (sysCode.equals ("10")) {
            return "https://portal.service-c.example/images/iconset/";
        } else if (sysCode.equals ("15")) {
            return "http://iconset.service-b.example/";
        } else if (sysCode.equals ("20")) {
            return "http://tm.service-c.example/images/iconset/";
        } else if (sysCode.equals ("21")) {
            return "http://192.168.40.49/images/iconset/";
        } else if (sysCode.equals ("22")) {
            return "http://192.168.40.49/images/iconset/";
        } else if (sysCode.equals ("77")) {
            return "http://icons.service-c.example/images/iconset/";
        } else if (sysCode.equals ("01")) {
            return "http://192.168.2.100:3000/images/iconset/";
        } else {
            return "https://portal.service-c.example/images/iconset/";
        }

    }

    /**
     * Exchanges a registration code for a terminal id and key, stores them, and clears the local
     * operation and product tables so nothing from a previous registration remains.
     */
    public ServerAnswer register (String aSysCode, String regCode) throws PaylineException {
        try {
            // The network check uses the new code before setSysCode stores it, so a failed check
            // leaves the old sysCode in place.
            PaylineConnection.checkNetLiveEx (aSysCode);
            setSysCode (aSysCode);

            byte[] regcode = regCode.getBytes();

            JSONObject obj = new JSONObject();
            // The reg code itself is not sent: only its CRC16 goes as "rcode", and the message is
            // signed with the reg code as key.
            obj.put("msg", 1000);
            obj.put("rcode", Tools.crc16_calc(regcode));
            obj.put("manufacturer", modelName);
            obj.put("android", osVersion);
            obj.put("serial", IMEI);

            PaylineConnection conn = new PaylineConnection (getServerAddress());
            JSONObject j = conn.sendMsgSignWithKey(obj, true, regCode);

            // A non-zero error is returned at once, before any key handling, the save or the table
            // clearing.
            ServerAnswer answer = new ServerAnswer(j.optInt("error", 0), j.optString("error-text", ""));
            if (0 != answer.getErrCode()) {
                return answer;
            } else {
                // The keys form a chain: mk is decrypted with the reg code bytes, sk with mk, and
                // the check value with sk; a reg code or a field that DES cannot process makes
                // des_decrypt throw a PaylineException with -100.
                byte[] mk = Base64.decode(j.getString("mk"), Base64.DEFAULT);
                byte[] sk = Base64.decode(j.getString("sk"), Base64.DEFAULT);
                byte[] ck = Base64.decode(j.getString("enccv"), Base64.DEFAULT);

                String termID = j.getString("term");

                mk = des_decrypt(regcode, mk);
                sk = des_decrypt(mk, sk);
                ck = des_decrypt(sk, ck);

                // The decrypted check value must be exactly eight zero bytes, which confirms that
                // the whole key chain decrypted with the right reg code; anything else is rejected
                // as an invalid code.
                if (8 != ck.length) {
                    throw new PaylineException(-100, "Invalid code");
                } else {
                    for (int i = 0; i < 8; i++) {
                        if (0 != ck[i]) {
                            throw new PaylineException(-100, "Invalid code");
                        }
                    }
                }
                // save already calls load; the second load repeats the read, and logoff drops any
                // session opened under the previous key.
                save(termID, sk);
                load();
                logoff();
            }

            // Failures while clearing the database are ignored, but the in-memory catalog is still
            // set to null, so the product list must be loaded again.
            try {
                SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
                DbHelper.clearAllOps(db);
                DbHelper.clearProducts(db);
                products = null;
                productGroupIds = null;
                productGroups = null;
            } catch (Exception ignored) {
            }

            return answer;
        }  catch (PaylineException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PaylineException(-100, "Unknown exception");
        }
    }

    public void logoff() {
        session = null;
    }

    /**
     * Requires registration; on error 0 it stores the session and the login name and then asks
     * PaylandService for two jobs in order, the deferred operations and then the status, both with
     * ID -1.
     */
    public ServerAnswer login(String login, String password) throws PaylineException {
        try {
            if (!isRegistered()) {
                throw new PaylineException(-102, R.string.err_registration_needed, "Registration need");
            }

            PaylineConnection.checkNetLive();

            JSONObject obj = new JSONObject();
            obj.put("msg", JSONTags.MESSAGE_LOGIN);
            obj.put("login", login);          // Логин
            obj.put("pwd", password);         // Пароль
            obj.put("term", getTerminal());   // Код платежного терминала
            obj.put("version", getAppVersion());   // Версия программы
            obj.put("manufacturer", modelName);
            obj.put("android", osVersion);
            obj.put("imei", IMEI);
            // Model, OS version and IMEI are sent again here as one semicolon-joined string in
            // addition to the separate fields.
            obj.put("m-v-i", modelName + ";" + osVersion + ";" + IMEI);

            PaylineConnection conn = new PaylineConnection(getServerAddress());
            JSONObject j = conn.sendMsg(obj);

            ServerAnswer answer = new ServerAnswer(j.optInt("error", 0), j.optString("error-text", ""));
            // Any non-zero code, including 923, leaves the session unset, so isLoggedIn stays
            // false after such an answer.
            if (0 == answer.getErrCode()) {
                setSession(j.getString("session"));
                currentLogin = login;

                // Two separate intents are started; they differ only in the TC extra.
                Intent serviceProcessOld = new Intent(getContext(), PaylandService.class);
                serviceProcessOld.putExtra("ID", -1);
                serviceProcessOld.putExtra("TC", PaylandService.TAG_TC_MAKE_DEFERRED_OP);
                getContext().startService(serviceProcessOld);

                Intent service = new Intent(getContext(), PaylandService.class);
                service.putExtra("ID", -1);
                service.putExtra("TC", PaylandService.TAG_TC_MAKE_STATUS);
                getContext().startService(service);
            }

            return answer;
        } catch (PaylineException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PaylineException(-100, R.string.err_unknown, ex.getMessage());
        }
    }

    // msg 9
    public ServerAnswer changeLoginAndPassword(String oldPassword, String newLogin, String newPassword) throws PaylineException {
        // Sends the current login with the old password; only on error 0 does currentLogin change
        // to the new login, while the session is kept.
        try {
            if (!isRegistered()) {
                throw new PaylineException(-102, R.string.err_registration_needed, "Registration need");
            }

            if (!isLoggedIn()) {
                throw new PaylineException(-103, R.string.err_login_needed, "Login needed");
            }

            PaylineConnection.checkNetLive();

            JSONObject obj = new JSONObject();
            obj.put("msg", JSONTags.MESSAGE_CHANGE_PASSWORD);
            obj.put("login", getCurrentLogin());          // Логин
            obj.put("pwd", oldPassword);                  // Старый пароль
            obj.put("new-login", newLogin);               // Новый логин
            obj.put("new-pwd", newPassword);              // Новый пароль

            PaylineConnection conn = new PaylineConnection(getServerAddress());
            JSONObject j = conn.sendMsg(obj);

            ServerAnswer answer = new ServerAnswer(j.optInt("error", 0), j.optString("error-text", ""));
            // Only the cached login name changes; the session from the earlier login stays in use.
            if (0 == answer.getErrCode()) {
                currentLogin = newLogin;
            }

            return answer;
        } catch (PaylineException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PaylineException(-100, R.string.err_unknown, ex.getMessage());
        }
    }

    // msg 1004
    public ServerAnswer loadProducts(ProgressDialog pd) throws PaylineException {
        // Registration and login are checked before any network wait, and PaylineExceptions from
        // these checks or from the net check propagate unwrapped.
        if (!isRegistered()) {
            throw new PaylineException(-102, R.string.err_registration_needed, "Registration needed");
        }

        if (!isLoggedIn()) {
            throw new PaylineException(-103, R.string.err_login_needed, "Login needed");
        }

        setProgressInfo(pd, R.string.op_net_wait);

        PaylineConnection.checkNetLive();
        try {
            setProgressInfo(pd, R.string.op_prepare);

            JSONObject obj = new JSONObject();
            obj.put("msg", JSONTags.MESSAGE_LOAD_DB);
            obj.put("term", getTerminal());                // Код платежного терминала
            obj.put("version", getAppVersion());           // Версия программы
            // getProductsVersion always returns "0", so every request asks with the same list
            // version.
            obj.put("last-prod-ver", getProductsVersion());   // Версия списка продуктов

            setProgressInfo(pd, R.string.op_sending);

            PaylineConnection conn = new PaylineConnection(getServerAddress());
            JSONObject j = conn.sendMsg(obj);

            ServerAnswer answer = new ServerAnswer(j.optInt("error", 0), j.optString("error-text", ""));
            if (0 == answer.getErrCode()) {
                setProgressInfo(pd, R.string.op_saving);
                try {
                    // A reply without "prod" writes an empty file; loadProductsFromFile then fails
                    // to parse it, leaving the catalog null, and saveToDb clears the product
                    // table.
                    JSONArray p = j.optJSONArray("prod");
                    if (null == p) {
                        saveProductsToFile("");
                    } else {
                        JSONObject tmp = new JSONObject();
                        tmp.put("prod", p);
                        saveProductsToFile(tmp.toString());
                    }
                    loadIconCache();
                } catch (Exception ex) {
                    // Any failure while writing the file, saving to the database or rebuilding
                    // icons is reported as -104, whatever its cause.
                    throw new PaylineException(-104, R.string.err_product_save, "Products save exception");
                }
            }

            return answer;
        } catch (PaylineException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PaylineException(-100, ex.getMessage());
        }
    }

    // msg 1016
    public void loadTemplates(ProgressDialog pd) throws PaylineException {
        // Downloads one template per distinct name gathered by processProducts, one request each,
        // and saves each reply's "data" under that name.
        if (!isRegistered()) {
            throw new PaylineException(-102, R.string.err_registration_needed, "Registration needed");
        }

        if (!isLoggedIn()) {
            throw new PaylineException(-103, R.string.err_login_needed, "Login needed");
        }

        // With no catalog loaded, or no product naming a template, it returns before any network
        // activity.
        if ((null == templateNames) || (0 == templateNames.length)) {
            return;
        }

        setProgressInfo(pd, R.string.op_net_wait);

        PaylineConnection.checkNetLive();

        // Each template has its own try, so one failed download or save is swallowed and the loop
        // continues with the next name.
        for (String name: templateNames) {
            try {
                setProgressInfo(pd, R.string.op_prepare);

                JSONObject obj = new JSONObject();
                obj.put("msg", JSONTags.MESSAGE_LOAD_TEMPLATE);
                obj.put("term", getTerminal());                // Код платежного терминала
                obj.put("template-name", name);                // Имя шаблона
                obj.put("version", getAppVersion());           // Версия программы
                obj.put("last-prod-ver", getProductsVersion());   // Версия списка продуктов

                setProgressInfo(pd, R.string.op_sending);

                PaylineConnection conn = new PaylineConnection(getServerAddress());
                JSONObject j = conn.sendMsg(obj);

                ServerAnswer answer = new ServerAnswer(j.optInt("error", 0), j.optString("error-text", ""));
                if (0 == answer.getErrCode()) {
                    setProgressInfo(pd, R.string.op_saving);
                    try {
                        String jsonVal = j.optString("data", "");
                        // saveTemplateFile rejects names that resolve outside the app files folder
                        // by throwing, and the catch above swallows that.
                        saveTemplateFile(name, jsonVal);
                    } catch (Exception ex) {
                    }
	            }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends the location for one operation off the calling thread, without a progress dialog; the
     * Boolean result is not read by postLocationTask.
     */
    protected class PostLocationTask extends AsyncTask<Void, Void, Boolean> {
        private String op;

        public PostLocationTask(String operationReferenceId) {
            op = operationReferenceId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Terminal.getInstance().postLocation(null, op);
            } catch (Exception ignored) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns at once; the post runs in the background whether or not it succeeds.
     */
    public void postLocationTask(String operationReferenceId) {
        new PostLocationTask(operationReferenceId).execute();
    }

    /**
     * Returns silently when there is no fix, yet throws when unregistered or logged out; errors
     * while building or sending the request are swallowed, and there is no network check.
     */
    public void postLocation(ProgressDialog pd, String opRefId) throws PaylineException {
        if (locationAccuracy<0)
            return;
        if (!isRegistered()) {
            throw new PaylineException(-102, R.string.err_registration_needed, "Registration needed");
        }
        if (!isLoggedIn()) {
            throw new PaylineException(-103, R.string.err_login_needed, "Login needed");
        }
        try {
            setProgressInfo(pd, R.string.op_prepare);
            JSONObject obj = new JSONObject();
            obj.put("session", getSession());   // Сессия
            obj.put("term", getTerminal());  // Код терминала
            obj.put("loc", locationString);
            obj.put("acc", locationAccuracy);
            if (!Tools.isEmpty(opRefId))
                obj.put("tran-id", opRefId);

            setProgressInfo(pd, R.string.op_sending);
            // Goes to a fixed endpoint rather than getServerAddress, and is sent with
            // sendMsgNonJSON instead of the sendMsg used elsewhere.
            PaylineConnection conn = new PaylineConnection("https://portal.service-c.example/android/save_location");
            conn.sendMsgNonJSON(obj);
        } catch (Exception ignored) {
        }
    }

    // msg 1017
    public void loadBalanceInfo(ProgressDialog pd) throws PaylineException {
        // Requests the network and personal balances and the overdraft, storing them in hundredths
        // in balanceInfo.
        if (!isRegistered()) {
            throw new PaylineException(-102, R.string.err_registration_needed, "Registration needed");
        }

        if (!isLoggedIn()) {
            throw new PaylineException(-103, R.string.err_login_needed, "Login needed");
        }

        setProgressInfo(pd, R.string.op_net_wait);

        PaylineConnection.checkNetLive();
        try {
            setProgressInfo(pd, R.string.op_prepare);

            if (null == balanceInfo) {
                balanceInfo = new BalanceInfo();
            }

            // Marked invalid before the request, so a failure or a non-zero error leaves
            // getBalanceString returning "" until a later call succeeds.
            balanceInfo.isValid = false;

            JSONObject obj = new JSONObject();
            obj.put("msg", JSONTags.MESSAGE_GET_BALANCE_INFO);
            obj.put("term", getTerminal());                // Код платежного терминала
            obj.put("version", getAppVersion());           // Версия программы

            setProgressInfo(pd, R.string.op_sending);

            PaylineConnection conn = new PaylineConnection(getServerAddress());
            JSONObject j = conn.sendMsg(obj);

            ServerAnswer answer = new ServerAnswer(j.optInt("error", 0), j.optString("error-text", ""));
            if (0 == answer.getErrCode()) {
                setProgressInfo(pd, R.string.op_saving);
                try {
                    // Values arrive as decimal strings and are rounded to hundredths, e.g. "10.5"
                    // gives 1050 and "12.345" gives round(1234.5) = 1235.
                    balanceInfo.networkBalance = Math.round(Double.parseDouble(j.getString("net-bal")) * 100);
                    balanceInfo.personalBalance = Math.round(Double.parseDouble(j.getString("cli-bal")) * 100);
                    balanceInfo.overdraft = Math.round(Double.parseDouble(j.getString("credit")) * 100);
                    balanceInfo.isValid = true;
                } catch (Exception ex) {
                    throw new PaylineException(-104, R.string.err_product_save, "Products save exception");
                }
            }
        } catch (PaylineException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PaylineException(-100, ex.getMessage());
        }
    }

    // Downloads all icons at once
    public boolean loadIconsPack(ProgressDialog pd) {
        HttpClient client = null;
        ZipInputStream zin = null;
        boolean rc = true;
        try {
            final int tries = 3;
            final int connTimeout = 60000;
            // The read timeout is ten times the per-icon one used in loadIcons.
            final int readTimeout = 600000;
            client = PaylineConnection.getHttpClient (tries, connTimeout, readTimeout);

            String iconFile = "icons96.zip";
            setProgressInfo(pd, R.string.op_wait_icons);
            String httpFileName = Terminal.getInstance().getWebIconAddress() + iconFile;
            HttpGet httpGet = new HttpGet(httpFileName);
            Log.d("PAYLAND/Terminal", "Begin getIcon filepack: " + iconFile);
            httpGet.setHeader("Connection", "close");
            HttpResponse httpRC = client.execute(httpGet);
            StatusLine statusLine = httpRC.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // The body of a failed response is consumed before throwing; the throw is caught below
            // and only turns rc into false.
            if (statusCode != 200) {
                httpRC.getEntity().consumeContent();
                httpRC = null;
                Log.d("PAYLAND/Terminal", "Get " + httpFileName + " HTTP error: " + statusCode);
                throw new PaylineException (statusCode, "HTTP error");
            }
            byte[]answer = EntityUtils.toByteArray (httpRC.getEntity());

            // Save file
            setProgressInfo(pd, R.string.op_save_icons);
            saveIconFile(iconFile, answer);

            // Unpack all icons to the app files folder
            File file = new File(appFilesDir_, iconFile);
            FileInputStream fin = new FileInputStream(file);
            zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            byte[] b = new byte[32*1024];
            while ((ze = zin.getNextEntry()) != null) {
                String iconFullPath;
                // The folder and entry name are joined with exactly one slash whether or not
                // appFilesDir_ ends with one.
                if (appFilesDir_.endsWith("/")) {
                    iconFullPath = appFilesDir_ + ze.getName();
                } else {
                    iconFullPath = appFilesDir_ + "/" + ze.getName();
                }

                // Entries whose canonical path leaves the files folder, for example names
                // containing "../", are skipped so extraction writes only under that folder.
                if (!isInAppFilesDir(new File(iconFullPath))) {
                    Log.d("PAYLAND/Terminal", "Skip icon pack entry: " + ze.getName());
                    zin.closeEntry();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(iconFullPath);
                try {
                    int bytesCount;
                    while (-1 != (bytesCount = zin.read(b))) {
                        fout.write(b, 0, bytesCount);
                    }
                    zin.closeEntry();
                } finally {
                    fout.close();
                }
            }
        } catch (Exception ex) {
            Log.e("PAYLAND/Terminal", ex.toString());
            rc = false;
        } finally {
            Log.d("PAYLAND/Terminal", "End getIcon file");
            if (zin != null) {
                try { zin.close(); } catch (Exception ignored) {}
            }
            if (client != null) {
                try { client.getConnectionManager().shutdown(); } catch (Exception ignored) {}
            }
        }
        return rc;
    }

    /**
     * Gets the distinct icon names from the products table and returns at once when there are
     * none; it tries the archive first and downloads icons one at a time only if that fails,
     * rebuilding the bitmap cache on either path.
     */
    public void loadIcons(ProgressDialog pd) {
        setProgressInfo(pd, R.string.op_prepare);

        ArrayList<String> iconList = new ArrayList<String>();
        try {
            SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
            // The distinct query returns each non-null icon file name once; database errors are
            // swallowed and leave the list empty, which ends the method.
            Cursor iconListCursor = db.query(true, "products", new String[] {"icon_filename"}, "icon_filename is not null", null, null, null, null, null);
            if (iconListCursor != null) {
                while (iconListCursor.moveToNext()) {
                    iconList.add(iconListCursor.getString(0));
                }
                if (!iconListCursor.isClosed()) {
                    iconListCursor.close();
                }
            }

        } catch (Exception ex) {
        }

        if (iconList.isEmpty()) {
            return;
        }

        // On archive success the cache is rebuilt from the extracted files, and the single-file
        // path is never reached.
        if (loadIconsPack(pd)) {
            loadIconCache();
            return;
        }

        HttpClient client = null;

        try {
            // Keep-alive is switched on for the loop and set to "false" in the finally block,
            // whatever its value was before.
            System.setProperty("http.keepAlive", "true");

            // Icon pack failed: download the icons one by one
            final int tries = 3;
            final int connTimeout = 60000;
            final int readTimeout = 60000;
            client = PaylineConnection.getHttpClient (tries, connTimeout, readTimeout);

            // A failed icon is logged and skipped, so one bad file does not stop the others and
            // the cache is built from whatever was saved.
            for (String iconFile : iconList) {
                HttpResponse rc = null;
                try {
                    setProgressInfo(pd, R.string.op_sending);
                    String httpFileName = Terminal.getInstance().getWebIconAddress() + iconFile;
                    HttpGet httpGet = new HttpGet(httpFileName);
                    httpGet.setHeader("Connection", "close");
                    Log.d("PAYLAND/Terminal", "Begin getIcon file: " + iconFile);
                    rc = client.execute(httpGet);
                    StatusLine statusLine = rc.getStatusLine();
                    int statusCode = statusLine.getStatusCode();
                    if (statusCode != 200) {
                        rc.getEntity().consumeContent();
                        rc = null;
                        throw new PaylineException (statusCode, "HTTP error");
                    }
                    byte[]answer = EntityUtils.toByteArray (rc.getEntity());
                    setProgressInfo(pd, R.string.op_saving);
                    saveIconFile(iconFile, answer);
                } catch (Exception ex) {
                    Log.e("PAYLAND/Terminal", ex.toString());
                } finally {
                    Log.d("PAYLAND/Terminal", "End getIcon file");
                }
            }
        } finally {
            System.setProperty("http.keepAlive", "false");
            if (client != null) {
                try { client.getConnectionManager().shutdown(); } catch (Exception ignored) {}
                client = null;
            }
        }
        loadIconCache();
    }

    // msg 1002
    // Sell vouchers
    public ServerAnswer sellCard (PaylineOperation operation, ProgressDialog pd) throws PaylineException {
        // Sells a voucher in one request: it stores the operation, sends it, and records the
        // outcome as ERROR, CONFIRMED with the secret and serial, or IN_PROCESS.
        if (!isRegistered()) {
            throw new PaylineException(-102, R.string.err_registration_needed, "Registration needed");
        }

        if (!isLoggedIn()) {
            throw new PaylineException(-103, R.string.err_login_needed, "Login needed");
        }

        setProgressInfo(pd, R.string.op_net_wait);

        PaylineConnection.checkNetLive();
        try {
            // A missing client RRN is generated here, so status queries by "cl-tran" later use the
            // same number.
            if (0l == operation.getClientRRN()) {
                operation.setClientRRN();
            }

            // A server RRN means the operation was already sent, so it is refused rather than sent
            // twice.
            if (0l != operation.getServerRRN()) {
                throw new PaylineException(-100, R.string.err_unknown, "Sell card operation has server RRN");
            }

            setProgressInfo(pd, R.string.op_prepare);
            operation.setDateTime();

            JSONObject obj = new JSONObject();
            obj.put("msg", JSONTags.MESSAGE_BUY_CARD);
            obj.put("pid", operation.getProductId());            // Идентификатор услуги
            obj.put("nominal", operation.getNominal());          // Номинал
            obj.put("comm", operation.getCommission());                     // Комиссия
            obj.put("cl-tran", operation.getClientRRN());        // Номер операции на стороне клиента
            obj.put("comment", operation.getComment());          // Комментарий

            // Stored before sending, so an interrupted sale still leaves a database row that can
            // be checked later through getOpStatus.
            operation.insertToDb();

            ServerAnswer answer;
            try {
                setProgressInfo(pd, R.string.op_sending);

                PaylineConnection conn = new PaylineConnection (getServerAddress());
                JSONObject j = conn.sendMsg(obj);

                // A reply without "error" is read as 923, i.e. in progress, not as success.
                answer = new ServerAnswer (j.optInt ("error", 923), j.optString ("error-text", ""));

                // Don't wait
                try {
                    postLocationTask(Long.toString(operation.getClientRRN()));
                } catch (Exception ex) {
                }

                setProgressInfo(pd, R.string.op_saving);
                // Anything other than 0 or 923 marks the row ERROR with the server code and text
                // and returns without a server RRN.
                if (!answer.isSuccess()) {
                    operation.setPaylineErrCode(answer.getErrCode());
                    operation.setPaylineErrMsg(answer.getErrMessage());
                    operation.setState(PaylineOperationState.ERROR);
                    operation.updateToDb();
                    return answer;
                }

                // Both accepted outcomes require "tran-id"; if it is missing, getLong throws and
                // the sale is reported as 923 below.
                operation.setServerRRN(j.getLong("tran-id"));

                if (0 == answer.getErrCode()) {
                    operation.setState(PaylineOperationState.CONFIRMED);
                    operation.setCardSecret(j.optString("secret"));
                    operation.setCardSerial(j.optString("serial"));
                } else {
                    operation.setState(PaylineOperationState.IN_PROCESS);
                }

                operation.updateToDb();

                return answer;
            } catch (Exception ex) {
                // Result is unknown once the operation is stored; report it as in progress
                answer = new ServerAnswer (923, context.getString(R.string.err_payline_923));
            }
            return answer;
        } catch (PaylineException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PaylineException(-100, R.string.err_unknown, ex.getMessage());
        }

    }

    // msg 10
    // Sell online
    public ServerAnswer sellOnline (PaylineOperation operation, ProgressDialog pd) throws PaylineException {
        // Runs an online payment in two phases, a check that obtains the server transaction id and
        // a process step that commits it; an operation that already has a server RRN skips
        // straight to the second phase.
        if (!isRegistered()) {
            throw new PaylineException(-102, R.string.err_registration_needed, "Registration needed");
        }

        if (!isLoggedIn()) {
            throw new PaylineException(-103, R.string.err_login_needed, "Login needed");
        }

        setProgressInfo(pd, R.string.op_net_wait);

        PaylineConnection.checkNetLive();
        try {
            // Only a new operation goes through the check; it is stored, sent, and on success
            // moved to UNCONFIRMED with the server transaction id.
            if (0l == operation.getServerRRN()) {
                setProgressInfo(pd, R.string.op_prepare);
                operation.setDateTime();

                JSONObject obj = new JSONObject();
                obj.put("msg", JSONTags.MESSAGE_PAYMENT_CHECK);
                obj.put("version", getAppVersion());
                obj.put("pid", operation.getProductId());            // Идентификатор услуги
                obj.put("nominal", operation.getNominal());          // Номинал
                obj.put("comm", operation.getCommission());                     // Комиссия
                obj.put("msisdn", operation.getSimpleFieldValue());    // абонентский номер
                obj.put("act", operation.getSimpleFieldType());    // Тип операции для услуги
                obj.put("comment", operation.getComment());          // Комментарий

                // Сохранение операции
                operation.insertToDb();

                setProgressInfo(pd, R.string.op_sending);
                PaylineConnection conn = new PaylineConnection(getServerAddress());

                JSONObject j = null;
                ServerAnswer answer = null;

                try {
                    j = conn.sendMsg(obj);
                    answer = new ServerAnswer (j.optInt ("error", 923), j.optString ("error-text", ""));
                } catch (Exception ex) {
                    // A send failure becomes 999, which isSuccess rejects, so the operation is
                    // stored as ERROR with the timeout text.
                    answer = new ServerAnswer (999, context.getString(R.string.err_payline_TO));
                }
                setProgressInfo(pd, R.string.op_saving);
                if (!answer.isSuccess()) {
                    operation.setPaylineErrCode(answer.getErrCode());
                    operation.setPaylineErrMsg(answer.getErrMessage());
                    operation.setState(PaylineOperationState.ERROR);
                    operation.updateToDb();
                    return answer;
                }

                // The answer was accepted, so sendMsg returned and j is not null here; a missing
                // "tran-id" throws and ends in the -100 wrap.
                operation.setServerRRN(j.getLong("tran-id"));
                operation.setState(PaylineOperationState.UNCONFIRMED);
                operation.updateToDb();
            }

            // Set only when the commit request fails, so the commit is handed to PaylandService
            // instead of being lost.
            boolean needCommit = false;

            try {
                if (PaylineOperationState.UNCONFIRMED.getId() == operation.getState().getId()) {
                    setProgressInfo(pd, R.string.op_sending);

                    JSONObject obj = new JSONObject();
                    obj.put("msg", JSONTags.MESSAGE_PAYMENT_PROCESS);
                    obj.put("tran-id", operation.getServerRRN());

                    PaylineConnection conn = new PaylineConnection (getServerAddress());
                    JSONObject j = conn.sendMsg(obj);

                    // The error text falls back to "tn-error" when "error-text" is absent.
                    ServerAnswer answer = new ServerAnswer (
                            j.optInt ("error", 923),
                            j.optString ("error-text", j.optString ("tn-error", "")));

                    setProgressInfo(pd, R.string.op_saving);
                    // The server's state-id decides the stored state, and it defaults to
                    // IN_PROCESS; a CONFIRMED state forces the code to 0 so the caller sees
                    // success even when the reply carried another error.
                    int stateId = j.optInt("state-id", PaylineOperationState.IN_PROCESS.getId());
                    if (stateId == PaylineOperationState.CONFIRMED.getId()) {
                        answer.setErrCode(0);
                    }
                    operation.setPaylineErrCode(answer.getErrCode());
                    operation.setPaylineErrMsg(answer.getErrMessage());
                    operation.setState(stateId);
                    operation.updateToDb();
                    postLocationTask(Long.toString(operation.getServerRRN()));
                    return answer;
                }
            } catch (PaylineException ex) {
                Log.e("PAYLAND/Terminal", "Commit error: " + ex.getMessage ());
                needCommit = true;
            } catch (Exception ex) {
                Log.e ("PAYLAND/Terminal", "Commit error: " + ex.getMessage ());
                needCommit = true;
            }

            // Starts PaylandService with the row id and the commit tag; a failure to start it is
            // only logged.
            if (needCommit) {
                try {
                    Intent intent = new Intent(getContext (), PaylandService.class)
                            .putExtra("ID", operation.getDbRowId()).putExtra("TC", PaylandService.TAG_TC_MAKE_COMMIT);
                    getContext().startService(intent);
                } catch (Exception ex) {
                    Log.e("PAYLAND/Terminal", "StartService error: " + ex.getMessage ());
                }
            }

            // Reached when the commit was queued or the operation was not UNCONFIRMED, for example
            // already ERROR or IN_PROCESS, and always reports 923.
            return new ServerAnswer(923, "Операция выполняется/необходимо получить статус");
        } catch (Exception ex) {
            throw new PaylineException(-100, R.string.err_unknown, ex.getMessage());
        }
    }

    // msg 12
    public boolean testConnection () {
        // Succeeds only when the server returns an "error" key equal to 0; a missing key makes
        // getInt throw, which also yields false.
        try {
            PaylineConnection.checkNetConnected();
            JSONObject obj = new JSONObject();
            obj.put("msg", JSONTags.MESSAGE_GET_TIME);
            PaylineConnection conn = new PaylineConnection(getServerAddress());
            // Uses the three-argument sendMsg overload with flags different from the default call
            // used elsewhere.
            JSONObject j = conn.sendMsg(obj, false, true);

            int err = j.getInt ("error");
            if (0 != err) {
                throw new RuntimeException("Server error: " + err);
            }
        } catch (Exception ex) {
            Log.e ("PAYLAND/Terminal", "getTestConnection err: " + ex.getMessage ());
            return false;
        }
        return true;
    }

    /**
     * Queries one operation's state according to its product type and stores it; true means a
     * request completed without an exception, not that the state changed.
     */
    public boolean getOpStatus (PaylineOperation op) {
        try {
            PaylineConnection.checkNetConnected();

            // Online operations are looked up by server RRN, and the returned state-id is applied
            // directly; an absent "state-id" throws and gives false.
            if (op.getProductType() == Product.TYPE_ONLINE) {
                // msg 15
                JSONObject obj = new JSONObject();
                obj.put("msg", JSONTags.MESSAGE_GET_STATE);
                obj.put("tran-id", op.getServerRRN());

                PaylineConnection conn = new PaylineConnection(getServerAddress());
                JSONObject j = conn.sendMsg(obj);
                int stateId = j.getInt("state-id");
                op.setState(stateId);
                op.setPaylineErrMsg(j.optString("error-text", j.optString("tn-error", "")));
                op.updateToDb();
            } else if (op.getProductType() == Product.TYPE_VOUCHER) {
                // msg 1003
                JSONObject obj = new JSONObject();
                obj.put("msg", JSONTags.MESSAGE_CARD_OP_STATUS);
                obj.put("cl-tran", op.getClientRRN());

                PaylineConnection conn = new PaylineConnection(getServerAddress());
                JSONObject j = conn.sendMsg(obj);

                // A missing "error" reads as 909, so only an explicit 0 updates the row; any other
                // code still returns true with nothing changed.
                ServerAnswer answer = new ServerAnswer(j.optInt("error", 909), "");

                if (0 == answer.getErrCode()) {
                    // "orig-error" is the outcome of the original sale, not of this query: 0
                    // confirms it with the card data, anything else marks it ERROR.
                    int orig_err = j.getInt("orig-error");
                    op.setPaylineErrCode(orig_err);
                    if (0 == orig_err) {
                        op.setState(PaylineOperationState.CONFIRMED);
                        op.setCardSecret(j.optString("secret"));
                        op.setCardSerial(j.optString("serial"));
                    } else {
                        op.setState(PaylineOperationState.ERROR);
                        op.setPaylineErrMsg(j.optString("orig-error-text", ""));
                    }

                    // Save to DB
                    op.updateToDb();
                }
            }
            return true;
        } catch (PaylineException ignored) {
        } catch (Exception ignored) {
        }
        return false;
    }

	/**
	 * Returns the server's report text, or an HTML error page wrapping the exception message;
	 * unlike the other requests, the network check runs before the registration and login checks.
	 */
	public String getReport(int id, Date date_from, Date date_to, ProgressDialog pd) {
		String s;
		try {
			setProgressInfo(pd, R.string.op_net_wait);
			PaylineConnection.checkNetLive();
			if (!isRegistered()) {
				throw new PaylineException(-102, R.string.err_registration_needed, "Registration needed");
			}

			if (!isLoggedIn()) {
				throw new PaylineException(-103, R.string.err_login_needed, "Login needed");
			}

			setProgressInfo(pd, R.string.op_sending);

			String s_dfmt = "yyyyMMdd";
			DateFormat df = new SimpleDateFormat(s_dfmt, Locale.getDefault());

			JSONObject obj = new JSONObject();
			obj.put("msg", JSONTags.MESSAGE_EXECUTE_REPORT);
			obj.put("report-id", id);

			JSONObject jo2 = new JSONObject();
			jo2.put("param-tag", "date");
			jo2.put("param", df.format(date_from));
			// accumulate stores the first date as a single object and turns "param" into an array
			// when date_to adds a second, e.g. [{date from},{date to}].
			obj.accumulate("param", jo2);

			if (date_to != null) {
				jo2 = new JSONObject();
				jo2.put("param-tag", "date");
				jo2.put("param", df.format(date_to));
				obj.accumulate("param", jo2);
			}

			PaylineConnection conn = new PaylineConnection(getServerAddress());
			JSONObject j = conn.sendMsg(obj);
			s = j.optString("text", "");
		} catch (PaylineException ex) {
			// PaylineException messages are shown to the user inside the red heading of the error
			// page.
			s = getHtmlReportHeader() + ex.getMessage() + getHtmlReportFooter();
		} catch (Exception ignored) {
			s = getHtmlReportHeader() + context.getString(R.string.err_unknown) + getHtmlReportFooter();
		}
		return s;
	}

	/**
	 * Same flow as getReport, but the request has no parameters beyond the message id.
	 */
	public String getReportShift(ProgressDialog pd) {
		String s;
		try {
			setProgressInfo(pd, R.string.op_net_wait);
			PaylineConnection.checkNetLive();
			if (!isRegistered()) {
				throw new PaylineException(-102, R.string.err_registration_needed, "Registration needed");
			}

			if (!isLoggedIn()) {
				throw new PaylineException(-103, R.string.err_login_needed, "Login needed");
			}

			setProgressInfo(pd, R.string.op_sending);

			JSONObject obj = new JSONObject();
			obj.put("msg", JSONTags.MESSAGE_EXECUTE_REPORT_SHIFT);

			PaylineConnection conn = new PaylineConnection(getServerAddress());
			JSONObject j = conn.sendMsg(obj);
			s = j.optString("text", "");
		} catch (PaylineException ex) {
			s = getHtmlReportHeader() + ex.getMessage() + getHtmlReportFooter();
		} catch (Exception ignored) {
			s = getHtmlReportHeader() + context.getString(R.string.err_unknown) + getHtmlReportFooter();
		}
		return s;
	}

	/**
	 * Sends the current local time as yyyyMMddHHmmss and returns the server text on 0 or 923, or
	 * an error page built from "error-text" otherwise.
	 */
	public String doCollection(ProgressDialog pd) {
		String s;
		try {
			setProgressInfo(pd, R.string.op_net_wait);
			PaylineConnection.checkNetLive();
			if (!isRegistered()) {
				throw new PaylineException(-102, R.string.err_registration_needed, "Registration needed");
			}

			if (!isLoggedIn()) {
				throw new PaylineException(-103, R.string.err_login_needed, "Login needed");
			}

			setProgressInfo(pd, R.string.op_sending);

			JSONObject obj = new JSONObject();
			obj.put("msg", JSONTags.MESSAGE_EXECUTE_COLLECTION);
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // A SimpleDateFormat without an explicit Locale uses the default locale, unlike the
            // one in getReport.
            obj.put("date", sdf.format(calendar.getTime()));

			PaylineConnection conn = new PaylineConnection(getServerAddress());
			JSONObject j = conn.sendMsg(obj);
			String s1;
			ServerAnswer answer =
				        new ServerAnswer (j.optInt("error", 0),
								        j.optString("error-text", "Ошибка"));
			// A reply without "error" counts as success, so its "text" is returned, or "" if that
			// is missing too.
			if (!answer.isSuccess())
			    s1 = getHtmlReportHeader() + answer.getErrMessage() + getHtmlReportFooter();
			else
			    s1 = j.optString("text", "");

			s = s1;
		} catch (PaylineException ex) {
			s = getHtmlReportHeader() + ex.getMessage() + getHtmlReportFooter();
		} catch (Exception ignored) {
			s = getHtmlReportHeader() + context.getString(R.string.err_unknown) + getHtmlReportFooter();
		}
		return s;
	}

	/**
	 * Fetches the news page with a GET to getNewsAddress; any failure, including the registration
	 * and login checks, is logged and returns "".
	 */
	public String loadNews(ProgressDialog pd) {
		String s;
		try {
			setProgressInfo(pd, R.string.op_net_wait);
			if (!isRegistered()) {
				throw new PaylineException(-102, R.string.err_registration_needed, "Registration needed");
			}

			if (!isLoggedIn()) {
				throw new PaylineException(-103, R.string.err_login_needed, "Login needed");
			}

			setProgressInfo(pd, R.string.op_sending);
			PaylineConnection conn = new PaylineConnection(getNewsAddress());
			s = conn.sendGet();
		} catch (Exception ex) {
			Log.e("PAYLAND/Terminal", "load news err: " + ex.toString());
			s = "";
		}
		return s;
	}

    /**
     * DES in ECB mode with no padding: input must be a whole number of 8-byte blocks, and any
     * failure, including a wrong key size, becomes PaylineException -100.
     */
    public byte[] des_decrypt (byte[] aKey, byte[] plain)
        throws PaylineException
    {
        try {
            SecretKeySpec desKey = new SecretKeySpec(aKey, "DES/ECB/NoPadding");
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, desKey);
            byte cipher[] = c.doFinal(plain);
            return cipher;
        } catch (Exception ex) {
            throw new PaylineException(-100, "Crypt error");
        }
    }

    /**
     * Used by sign and save; the same block-size rule applies, and sign always passes exactly 8
     * bytes.
     */
    public byte[] des_encrypt (byte[] aKey, byte[] Data) throws PaylineException {
        try {
            SecretKeySpec desKey = new SecretKeySpec(aKey, "DES/ECB/NoPadding");
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, desKey);
            byte cipher[] = c.doFinal (Data);
            return cipher;
        } catch (Exception ex) {
            throw new PaylineException(-100, "Crypt error");
        }
    }

    /**
     * CBC-MAC style signature with a zero starting value: each 8-byte block is XORed into sig and
     * sig is DES-encrypted with the terminal key. A 13-byte packet gives (13+7)/8 = 2 rounds, the
     * full first block and then 5 bytes with zero fill. An empty packet skips the loop and yields
     * Base64 of eight zero bytes.
     */
    public String sign (byte[] packet) throws PaylineException {
        byte[] sig = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        int i, j, p, len;

        p = 0;
        len = packet.length;
        // The round count is the ceiling of len/8, so a partial last block still gets a round of
        // its own.
        for (i = 0; i < (len + 7) / 8; i ++) {
            if (i == ((len + 7) / 8) - 1 && 0 < len % 8) {
                for (j = 0; j < (len % 8); j ++) {
                    sig[j] = (byte) (sig[j] ^ packet[p ++]);
                }
                for (j = (len % 8); j < 8; j ++) {
                    // XOR with zero leaves these bytes unchanged, so the short block behaves as if
                    // padded with zeros.
                    sig[j] = (byte) (sig[j] ^ 0x00);
                }
                sig = des_encrypt (key, sig);
                break;
            } else {
                for (j = 0; j < 8; j ++) {
                    sig[j] = (byte) (sig[j] ^ packet[p ++]);
                }
                sig = des_encrypt (key, sig);
            }
        }

        // Newlines inserted by Base64.DEFAULT are turned into spaces and the ends trimmed, giving
        // a one-line signature.
        return Base64.encodeToString (sig, Base64.DEFAULT).replace ('\n', ' ').trim ();
    }

    /**
     * Same algorithm as sign, but with a caller-supplied key instead of the stored terminal key,
     * so it works before registration is complete.
     */
    public String sign_with_key (byte[] packet, byte[] key_data) throws PaylineException {
        byte[] sig = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        int i, j, p, len;

        p = 0;
        len = packet.length;
        for (i = 0; i < (len + 7) / 8; i ++) {
            if (i == ((len + 7) / 8) - 1 && 0 < len % 8) {
                for (j = 0; j < (len % 8); j ++) {
                    sig[j] = (byte) (sig[j] ^ packet[p ++]);
                }
                for (j = (len % 8); j < 8; j ++) {
                    sig[j] = (byte) (sig[j] ^ 0x00);
                }
                sig = des_encrypt (key_data, sig);
                break;
            } else {
                for (j = 0; j < 8; j ++) {
                    sig[j] = (byte) (sig[j] ^ packet[p ++]);
                }
                sig = des_encrypt (key_data, sig);
            }
        }

        return Base64.encodeToString (sig, Base64.DEFAULT).replace ('\n', ' ').trim ();
    }

    /**
     * Writes the terminal id, the encrypted session key and the current sysCode as UTF-8 JSON,
     * then reloads so the in-memory state goes through the same checks as at startup.
     */
    private void save (String terminalId, byte[] sk)
            throws Exception
    {
        // sk is encrypted with the IMEI-derived key before storage; load reverses this with
        // des_decrypt.
        String ssk = Base64.encodeToString (des_encrypt (derivedIMEI, sk), Base64.DEFAULT);
        JSONObject j = new JSONObject ();
        j.put (TAG_FS_TERMINAL, terminalId);
        j.put (TAG_FS_KEY, ssk);
        j.put (TAG_FS_SYSCODE, sysCode);

        String rc = j.toString();

        File secFile = new File (appFilesDir_, TAG_SETTINGS_FILE);
        if (null != secFile.getParentFile()) {
            secFile.getParentFile().mkdirs();
        }

        if (!secFile.exists()) {
            secFile.createNewFile();
        }

        FileOutputStream stream = new FileOutputStream(secFile);
        try {
            stream.write (rc.getBytes("UTF-8"));
        } finally {
            stream.close();
        }
        // Callers that run load again, such as register, read the file twice.
        load();
    }

    /**
     * The order matters: the file is written first, then parsed back into memory, and saveToDb
     * then copies the parsed products array into the database.
     */
    private void saveProductsToFile (String products) throws Exception {
        File prodFile = new File (appFilesDir_, TAG_PRODUCTS_FILE);
        if (null != prodFile.getParentFile()) {
            prodFile.getParentFile().mkdirs();
        }

        if (!prodFile.exists()) {
            prodFile.createNewFile();
        }

        FileOutputStream stream = new FileOutputStream(prodFile);
        try {
            stream.write (products.getBytes("UTF-8"));
        } finally {
            stream.close();
        }

        // saveToDb reads the products array, so it must run after loadProductsFromFile has filled
        // it.
        loadProductsFromFile();
        saveToDb();
    }

    /**
     * Clears the in-memory catalog first, so any parse failure leaves products, groups and ids all
     * null; each product is parsed in its own try, and a failed one leaves a null slot that
     * processProducts drops.
     */
    private void loadProductsFromFile() {
        try {
            products = null;
            productGroups = null;
            productGroupIds = null;
            File prodFile = new File (appFilesDir_, TAG_PRODUCTS_FILE);
            FileInputStream stream = new FileInputStream(prodFile);
            String json_text;
            try {
                FileChannel fc = stream.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                json_text = Charset.defaultCharset().decode(bb).toString();
            } finally {
                stream.close();
            }
            JSONObject j = new JSONObject(json_text);

            // getJSONArray throws when "prod" is absent, and the outer catch then leaves the
            // catalog null.
            JSONArray p = j.getJSONArray ("prod");
            // An empty array skips processProducts, so products stays null rather than becoming an
            // empty array.
            if (p != null && 0 != p.length()) {
                Product tempData [] = new Product[p.length()];
                for (int i = 0; i < p.length (); i ++) {
                    try {
                        JSONObject jObj = p.getJSONObject(i);
                        long prodId = jObj.getLong ("pid");
                        Product item = new Product (
                                prodId, jObj.optInt ("st-id", 999),
                                jObj.getString ("name-ua"),
                                jObj.getString ("name-ru"));
                        // Optional fields fall back to -1 for nominals, 999999 and 999 for sort
                        // orders, and "" for names and hints.
                        item.setNameShort (jObj.optString ("name-short-ua", null), jObj.optString ("name-short-ru", null));
                        item.setNominal (jObj.optInt ("nom", -1));
                        item.setNominalMin (jObj.optInt ("nom-min", -1));
                        item.setNominalMax (jObj.optInt ("nom-max", -1));
                        item.setServiceName (jObj.optString ("service-name-ua", ""), jObj.optString ("service-name-ru", ""));
                        item.setTradeMarkName (jObj.optString ("trademark-name-ua", ""), jObj.optString ("trademark-name-ru", ""));
                        item.setHint (jObj.optString ("hint-ua", ""), jObj.optString ("hint-ru", ""));
                        item.setSortOrder (jObj.optInt ("sort-order", 999999));
                        item.setStSortOrder (jObj.optInt ("st-sort-order", 999));
                        item.setIconFileName (jObj.optString ("icon-name"));
                        item.setType (jObj.optInt ("product-type", Product.TYPE_ONLINE));
                        item.setTemplateName(jObj.optString("template-name", ""));

                        JSONArray json_fields = jObj.optJSONArray ("fields");
                        if (json_fields != null && 0 != json_fields.length()) {
                            ProductField item_fields [] = new ProductField[json_fields.length()];
                            for (int fld_i = 0; fld_i < json_fields.length (); fld_i ++) {
                                JSONObject jField = json_fields.getJSONObject(fld_i);
                                // The Ukrainian and Russian names are passed twice, once in each
                                // pair of name parameters; the character limits default to -1 when
                                // absent.
                                ProductField item_field = new ProductField (
                                    jField.getInt ("field-id"),
                                    jField.getString ("name-ua"),
                                    jField.getString ("name-ru"),
                                    jField.getString ("name-ua"),
                                    jField.getString ("name-ru"),
                                    jField.getString ("mask"),
                                    jField.optInt ("char-min", -1),
                                    jField.optInt ("char-max", -1));

                                item_fields [fld_i] = item_field;
                            }
                            item.setFields (item_fields);
                        }

                        JSONArray json_comms = jObj.optJSONArray ("comm");
                        if (json_comms != null && 0 != json_comms.length()) {
                            ProductCommission item_comms [] = new ProductCommission[json_comms.length()];
                            for (int fld_i = 0; fld_i < json_comms.length (); fld_i ++) {
                                JSONObject jComm = json_comms.getJSONObject(fld_i);
                                // Absent limits default to 0 for the low bound and the amount
                                // parts and 999999999999 for the high bound, so a row without
                                // limits covers any amount.
                                ProductCommission comm = new ProductCommission (
                                        jComm.optLong ("cm-l", 0l),
                                        jComm.optLong ("cm-h", 999999999999l),
                                        jComm.optLong ("cm-am", 0l),
                                        jComm.optLong("cm-p", 0l));

                                item_comms [fld_i] = comm;
                            }
                            // A list of exactly one entry for which isZero() is true is not
                            // attached, so such a product has no commissions set.
                            if (1 != item_comms.length || !item_comms [0].isZero ()) {
                                item.setCommissions (item_comms);
                            }
                        }

                        tempData [i] = item;
                    } catch (Exception ignored) {
                    }
                }

                processProducts (tempData);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Compacts the parsed array, sorts it, and derives the distinct template names and service
     * groups used by loadTemplates and the product groupings.
     */
    private void processProducts(Product[] p) {
        int qnty = 0;
        int i;
        for (i = 0; i < p.length; i ++) {
            // Null slots from failed parses and products whose getDbId() returns -1 are counted
            // out, and the second loop copies the same selection.
            if (null != p [i] && -1 != p [i].getDbId ()) {
                qnty ++;
            }
        }
        productGroups = null;
        productGroupIds = null;
        products = new Product [qnty];
        int j = 0;
        for (i = 0; i < p.length; i ++) {
            if (null != p [i] && -1 != p [i].getDbId ()) {
                products [j] = p [i];
                j ++;
            }
        }
        // Sorting uses Product's natural order, and the template and group lists below keep that
        // order of first appearance.
        Arrays.sort(products);

        // Generate templates list
        List<String> tmpTemplates = new ArrayList<String>();
        // Builds a list of distinct template names, skipping null; duplicates are found by linear
        // search.
        for (Product x : products) {
            boolean bFound = false;
            String tName = x.getTemplateName();
            for (String g : tmpTemplates) {
                if (g.equals(tName)) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound && null != tName) {
                tmpTemplates.add(tName);
            }
        }
        templateNames = new String[tmpTemplates.size()];
        tmpTemplates.toArray(templateNames);

        // Generate group list
        List<String> groups = new ArrayList<String>();
        // Each service name is kept once, paired with the st-id of its first product: sorted
        // products A("X",3), B("Y",5), C("X",3) give groups [X,Y] and ids [3,5].
        List<Integer> groupIds = new ArrayList<Integer>();
        for (Product x: products) {
            String gName = x.getServiceName ();
            boolean bFound = false;
            for (String g : groups) {
                if (g.equals (gName)) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                groups.add (gName);
                groupIds.add(x.getStId());
            }
        }

        productGroups = new String [groups.size ()];
        productGroupIds = new Integer [groupIds.size()];

        groups.toArray (productGroups);
        groupIds.toArray (productGroupIds);
    }

    /**
     * Clears the product table outside the transaction and then inserts every product with its
     * array index inside one; a failed insert rolls back the inserts, but the clearing stays.
     */
    private void saveToDb () throws PaylineException {
        try {
            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
            // PaylineExceptions from a product's saveToDb pass through unchanged; other failures
            // become -105.
            DbHelper.clearProducts(db);
            db.beginTransaction();
            try {
                // No products (an answer without any) leaves the tables cleared.
                for (int i = 0; null != products && i < products.length; i ++) {
                    Product p = products [i];
                    p.saveToDb (db, i);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (PaylineException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PaylineException(-105, "Error database write");
        }
    }

    /**
     * Always "0", which loadProducts and loadTemplates send as "last-prod-ver".
     */
    private String getProductsVersion() {
        return "0"; // TODO: Versioning
    }

    /**
     * Rejects names that resolve outside the files folder, creates missing parent folders, and
     * overwrites any existing file with the new bytes.
     */
    private void saveIconFile(String fileName, byte[] fileData) throws IOException {
        File iconFile = new File (appFilesDir_, fileName);
        if (!isInAppFilesDir(iconFile)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        if (null != iconFile.getParentFile()) {
            iconFile.getParentFile().mkdirs();
        }

        if (!iconFile.exists()) {
            iconFile.createNewFile();
        }

        FileOutputStream stream = new FileOutputStream(iconFile);
        try {
            stream.write (fileData);
        } finally {
            stream.close();
        }
    }

    /**
     * Returns null when the file is missing or empty or the read fails; it reads once into a
     * buffer of the file's length and decodes it as UTF-8.
     */
    public String loadTemplateFile(String fileName) {
        String s = null;
        File file = new File (appFilesDir_, fileName);
        if (file.exists()) {
            long siz = file.length();
            if (0l != siz) {
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(file);
                    // The cast to int limits the buffer to files under 2 GB.
                    byte[] buf = new byte[(int) siz];
                    stream.read(buf);
                    s = new String(buf, "UTF-8");
                } catch (Exception ignored) {
                } finally {
                    if (null != stream) {
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        return s;
    }

    /**
     * Same folder check as saveIconFile; the file is always created or truncated, so null or empty
     * data leaves a zero-length file.
     */
    private void saveTemplateFile(String fileName, String fileData) throws IOException {
        File file = new File (appFilesDir_, fileName);
        if (!isInAppFilesDir(file)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        if (null != file.getParentFile()) {
            file.getParentFile().mkdirs();
        }

        if (!file.exists()) {
            file.createNewFile();
        }

        FileOutputStream stream = new FileOutputStream(file);
        try {
            // The write is skipped for null or empty data, yet opening the stream has already
            // truncated the file.
            if (null != fileData && 0 != fileData.length()) {
                stream.write(fileData.getBytes("UTF-8"));
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Differs from loadTemplateFile by returning "" rather than null on any failure and decoding
     * with the default charset through a mapped buffer.
     */
    public String readTemplateFile (String fileName) {
        String s = "";
        try {
            File file = new File(appFilesDir_, fileName);
            FileInputStream stream = new FileInputStream(file);
            try {
                FileChannel fc = stream.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                s = Charset.defaultCharset().decode(bb).toString();
                fc.close();
            } finally {
                stream.close();
            }
        } catch (Exception ex) {
            s = "";
        }
        return s;
    }

    /**
     * Built-in receipt template for online payments, returned verbatim; nothing in this class
     * fills its angle-bracket tags.
     */
    public String getDefaultTemplateOnline () {
        return "<center><b>КАРТКА<b>\n" +
                "<center><b>ПОПОВНЕННЯ РАХУНКУ<b>\n" +
                "<center>Термінал <b><TermID></b>\n" +
                "<center><b><ProductName></b>\n" +
                "<center><DateSale>\n" +
                "Тел.покупця:<b><Field1Val></b>    \n" +
                "[Field2Name]<Field2Name>:<b><Field2Val></b>   \n" +
                "[Field3Name]<Field3Name>:<b><Field3Val></b>\n" +
                "\n" +
                "Сума:    <-12Amount>\n" +
                "[Fee]Комісія: <-12Fee>\n" +
                "---------\n" +
                "<24L><b>Усього:  <-12AmountTotal></b>\n" +
                "\n" +
                "</24L><b>id картки:<UNIQID>\n" +
                "\n" +
                "Збережіть чек до зарахування \n" +
                "<center>коштів\n";
    }

    /**
     * Voucher variant of the same template; it prints the card serial and secret where the online
     * one prints the payer fields.
     */
    public String getDefaultTemplateCards () {
        return "<center><b>КАРТКА<b>\n" +
                "<center><b>ПОПОВНЕННЯ РАХУНКУ<b>\n" +
                "<center>Термінал <b><TermID></b>\n" +
                "<center><b><ProductName></b>\n" +
                "<center><DateSale>\n" +
                "Серійний:<CardSerial>\n" +
                "Код поповнення:\n" +
                "   <b><CardSecret></b>\n" +
                "\n" +
                "Сума:    <-12Amount>\n" +
                "[Fee]Комісія: <-12Fee>\n" +
                "---------\n" +
                "<24L><b>Усього:  <-12AmountTotal></b>\n" +
                "\n" +
                "</24L><b>id картки:<UNIQID>\n" +
                "\n" +
                "Збережіть чек до зарахування\n" +
                "<center>коштів\n";
    }

    // HELPERS
    protected void setSysCode (String val) {
        sysCode = val;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the trailing separator
     * stops a sibling such as "files2" matching a base of "files". For example "../other" resolves
     * beside the folder and returns false.
     */
    private boolean isInAppFilesDir(File target) throws IOException {
        String base = new File(appFilesDir_, "").getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        // Throws IOException when a canonical path cannot be computed; the callers propagate it,
        // which also rejects the write.
        return target.getCanonicalPath().startsWith(base);
    }

    // UI Support
    private void setProgressInfo(final ProgressDialog pd, final int stringId) {
        if (null == pd)
            return;

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("setProgressInfo");
                try {
                    pd.setMessage(context.getString(stringId));
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Builds a decimal id laid out as yyMMddHHmmss followed by three random digits; the month is
     * zero-based, so January gives 00, and at 14:05:09 with random 42 the last nine digits are
     * 140509042. Two ids in the same second can match when the random parts coincide.
     */
    public synchronized long getNewPaylineClientId() {
        long id = (long) (Math.random() * 1000.0D);
        Calendar calendar = Calendar.getInstance();

        long rc = 0l;

        // Each multiplier moves its field two decimal places above the next, leaving the lowest
        // three places for the random part.
        rc += 10000000000000l * (calendar.get(Calendar.YEAR) % 100);
        rc += 100000000000l * calendar.get(Calendar.MONTH);
        rc += 1000000000l * calendar.get(Calendar.DAY_OF_MONTH);
        rc += 10000000l * calendar.get(Calendar.HOUR_OF_DAY);
        rc += 100000l * calendar.get(Calendar.MINUTE);
        rc += 1000l * calendar.get(Calendar.SECOND);
        rc += (id % 1000l);

        return rc;
    }

    /**
     * Opening of an error page; callers put the message between this and getHtmlReportFooter,
     * inside the centred red heading.
     */
    private String getHtmlReportHeader () {
        return
                "<!DOCTYPE html><html><head><title>Error</title>" +
                "<style type=\"text/css\">" +
                "html {-webkit-text-size-adjust: 100%; -ms-text-size-adjust: 100%;}" +
                "body{font-size:25pt;font-family: Helvetica,arial,freesans,clean,sans-serif;padding: 0.5em;}" +
                "h3{margin-top: 1em;margin-bottom: 0.5em;color: red;font-size: 1.3em;white-space:nowrap;}" +
                "</style></head><body><center><h3>";
    }

    private String getHtmlReportFooter () {
        return "</h3></center></body></html>";
    }

    /**
     * Rebuilds the cache from the current products, decoding each distinct icon path once and
     * storing a copy scaled by Utils.createScaledBitmap; with no products the cache stays null.
     */
    private void loadIconCache() {
        iconsCache = null;
        if ((null != products) && (0 != products.length)) {
            iconsCache = new HashMap<String, Bitmap>();
            for (Product product : products) {
                String iconFile = product.getIconFilePath();
                if (Tools.isEmpty(iconFile)) continue;
                // Products sharing an icon path reuse the first decoded bitmap instead of decoding
                // the file again.
                if (iconsCache.containsKey(iconFile)) continue;

                try {
                    Bitmap bmp = BitmapFactory.decodeFile(iconFile);
                    if (null != bmp) {
                        // decodeFile returns null for a missing or unreadable file, so such icons
                        // are simply left out of the cache.
                        Bitmap bmp2 = Utils.createScaledBitmap (context, bmp);
                        iconsCache.put(iconFile, bmp2);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}

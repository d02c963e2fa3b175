/*
 * Shared UI constants: log tag, preference keys, extra keys and item ids. The item ids must differ
 * from FragmentSetting's row ids 0 to 9.
 */
package ua.com.vellario.payland.ui;

public interface IConstants {
	String LOG_TAG = "PLAND";
	int ID_ABOUT = 100;

	String DATA = "data";
	String REPORT_TYPE = "report_type";

	int INTENT_CONTACT = 1;

	String DEVICE_PASSWORD_PREF = "password";
	String DEVICE_LAST_LOGIN_NAME = "login";
	String DEVICE_REGISTRATION_CODE_PREF = "regisration code";

	int REPORT_TYPE_SHIFT = 10;
	int REPORT_TYPE_COLLECTION = 11;
	int REPORT_TYPE_OP_LIST = 12;
	int REPORT_NEWS = 14;
	String PREF_LOCALE = "locale";
	String FIRST_START = "first_start";
}

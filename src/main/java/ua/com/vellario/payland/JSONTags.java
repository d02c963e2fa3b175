/*
 * Holds the numeric message codes and the JSON key strings the app uses for messages exchanged
 * with its server. The class only defines constants. Their values are the literal codes and keys
 * that go on the wire, so renaming a constant changes nothing sent, but changing its value changes
 * what is sent and what is looked up. Both sides must use the same spelling, since JSON keys are
 * case sensitive.
 */
package ua.com.vellario.payland;

/**
 * Final, with only static constants, so there is nothing to extend or instantiate; members are
 * used by class name.
 */
final public class JSONTags
{
	// ======================================================
	// messages
	public static final short MESSAGE_LOGIN						= 1;
	/**
	 * Codes are not declared in numeric order (15 sits between 9 and 10), so a new code must be
	 * checked against every value here, not just the previous line.
	 */
	public static final short MESSAGE_CHANGE_PASSWORD			= 9;
	public static final short MESSAGE_GET_STATE					= 15;
	public static final short MESSAGE_PAYMENT_CHECK				= 10;
	public static final short MESSAGE_PAYMENT_PROCESS			= 11;
	public static final short MESSAGE_GET_TIME					= 12;
	/**
	 * Codes from 1000 upward form a second block; the largest, 1017, fits easily in a short, whose
	 * maximum is 32767.
	 */
	public static final short MESSAGE_REGISTER					= 1000; // send message - register terminal on server
	public static final short MESSAGE_BUY_CARD					= 1002;
	public static final short MESSAGE_CARD_OP_STATUS			= 1003;
	public static final short MESSAGE_LOAD_DB					= 1004;
	public static final short MESSAGE_EXECUTE_REPORT			= 1010;
	public static final short MESSAGE_EXECUTE_REPORT_SHIFT		= 1011;
	public static final short MESSAGE_EXECUTE_COLLECTION		= 1012;
	public static final short MESSAGE_LOAD_TEMPLATE				= 1016;
	public static final short MESSAGE_GET_BALANCE_INFO			= 1017;
	//
	// ======================================================
	// common tags
	public static final String TAG_SESSION						= "session";
	/**
	 * Each key below is the exact JSON field name, so a change here must be matched on the other
	 * side of the exchange.
	 */
	public static final String TAG_COMMENT						= "comment";
	public static final String TAG_LOGIN						= "login";
	public static final String TAG_PASSWORD_HASH				= "pwd";
	public static final String TAG_NEW_LOGIN					= "new-login";
	public static final String TAG_NEW_PASSWORD					= "new-pwd";
	public static final String TAG_PROTO_VERSION				= "proto";
	public static final String TAG_OS_VERSION					= "android";
	public static final String TAG_STATE_ID						= "state-id";
	public static final String TAG_TERMINAL						= "term";			// terminal identifier
	public static final String TAG_ERROR						= "error";			// error number
	public static final String TAG_ORIG_ERROR					= "orig-error";		// contained error number
	public static final String TAG_TN_ERROR						= "tn-error";
	public static final String TAG_TEXT							= "text";			// error or info text
	public static final String TAG_REPORT_ID					= "report-id";		// report id
	public static final String TAG_ERROR_TEXT					= "error-text";
	public static final String TAG_ORIG_ERROR_TEXT				= "orig-error-text";
	/**
	 * Two transaction identifiers travel separately: the client's own under "cl-tran" and the
	 * server RRN under "tran-id".
	 */
	public static final String TAG_CLIENT_TRAN_ID 				= "cl-tran";
	public static final String TAG_SERVER_RRN 					= "tran-id";		// server RRN
	public static final String TAG_PARAM						= "param";
	public static final String TAG_OP_LIMIT 					= "op-limit";
	public static final String TAG_PARAM_TAG					= "param-tag";
	public static final String TAG_DATA							= "data";
	/**
	 * Has the same key string as TAG_SERIAL further down, so both constants read or write the same
	 * JSON field.
	 */
	public static final String TAG_CARD_SERIAL					= "serial";
	public static final String TAG_CARD_SECRET					= "secret";
	public static final String TAG_ISO8584DATE					= "date";
	public static final String TAG_NOMINAL						= "nominal";		// operation amount in cents (long)
	public static final String TAG_CREDIT						= "credit";			// credit
	public static final String TAG_NET_BAL						= "net-bal";		// net balance
	public static final String TAG_CLI_BAL						= "cli-bal";		// client balance
	public static final String TAG_VERSION						= "version";
	public static final String TAG_ICON_FILENAME				= "icon-name";
	public static final String TAG_LIMIT_DAY					= "limit-day";
	public static final String TAG_LIMIT_24H					= "limit-24h";
	public static final String TAG_REGISTR_CODE					= "rcode";			// registration code
	public static final String TAG_FULL_HW_INFO					= "m-v-i";			// full hardware info e.g. model,version,imei
	public static final String TAG_MK							= "mk";				// master key bytes [as HEX string]
	public static final String TAG_SK							= "sk";
	public static final String TAG_IMEI							= "imei";
	public static final String TAG_SERIAL						= "serial";
	public static final String TAG_MANUFACTURER					= "manufacturer";
	public static final String TAG_LAST_PRODUCT_VERSION			= "last-prod-ver";
	public static final String TAG_TEMPLATE_NAME				= "template-name";
	//
	// ======================================================
	// card XX operation
	public static final String TAG_PRODUCT_TYPE 				= "product-type";	// product type
	//
	// ======================================================
	// product XXXX list tags
	public static final String TAG_PRODUCT_DATA					= "prod";
	public static final String TAG_PRODUCT_COMMISSIONS			= "comm";
	public static final String TAG_PRODUCT_FIELDS				= "fields";
	public static final String TAG_PROD_ID						= "pid";
	public static final String TAG_PROD_ST_ID					= "st-id";
	/**
	 * Names, short names, hints, trademark names and service names each come as a -ua and a -ru
	 * key, one per language.
	 */
	public static final String TAG_PROD_NAME_UA					= "name-ua";
	public static final String TAG_PROD_NAME_RU					= "name-ru";
	public static final String TAG_PROD_NAME_SHORT_UA			= "name-short-ua";
	public static final String TAG_PROD_NAME_SHORT_RU			= "name-short-ru";
	public static final String TAG_PROD_HINT_UA					= "hint-ua";
	public static final String TAG_PROD_HINT_RU					= "hint-ru";
	public static final String TAG_PROD_NOMINAL					= "nom";
	public static final String TAG_PROD_NOMINAL_MIN				= "nom-min";
	public static final String TAG_PROD_NOMINAL_MAX				= "nom-max";
	public static final String TAG_PROD_SORT_ORDER				= "sort-order";
	public static final String TAG_PROD_ST_SORT_ORDER			= "st-sort-order";
	public static final String TAG_PROD_TRADEMARK_NAME_RU		= "trademark-name-ru";
	public static final String TAG_PROD_TRADEMARK_NAME_UA		= "trademark-name-ua";
	public static final String TAG_PROD_SERVICE_NAME_RU			= "service-name-ru";
	public static final String TAG_PROD_SERVICE_NAME_UA			= "service-name-ua";
	//
	// ======================================================
	// product XXXX commission tags
	public static final String TAG_COMM_VALUE					= "cm-am";			// n hundreds (in cents)
	public static final String TAG_COMM_PERCENT					= "cm-p";
	public static final String TAG_COMM_AMOUNT_FROM				= "cm-l";			// n hundreds (in cents)
	public static final String TAG_COMM_AMOUNT_TO				= "cm-h";			// n hundreds (in cents)
	//
	// ======================================================
	// product XXXX requisite description tags
	public static final String TAG_FIELD_ID						= "field-id";
	/**
	 * A field's type travels under "act", which does not follow the constant name, so code should
	 * use the constant instead of spelling the key.
	 */
	public static final String TAG_FIELD_TYPE					= "act";
	public static final String TAG_FIELD_NAME_UA				= "name-ua";
	public static final String TAG_FIELD_NAME_RU				= "name-ru";
	public static final String TAG_FIELD_HINT_UA				= "name-ua";
	public static final String TAG_FIELD_HINT_RU				= "name-ru";
	public static final String TAG_FIELD_CHARS_MAX				= "char-max";
	public static final String TAG_FIELD_CHARS_MIN				= "char-min";
	public static final String TAG_FIELD_INPUT_MASK				= "mask";
	/**
	 * A requisite's value travels under "msisdn", whatever kind of value the field holds.
	 */
	public static final String TAG_FIELD_VALUE					= "msisdn";
	//
	// ======================================================
	// template
	public static final String TAG_CK 							= "enccv";
	//
	// ======================================================
}

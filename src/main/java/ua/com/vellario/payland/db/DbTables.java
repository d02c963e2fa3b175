/*
 * Holds the SQL that builds and seeds the app's tables, and the column names other code uses to
 * read them. DbHelper runs each CREATE script, then each UPDATE and INIT script whose string is
 * non-empty, so an empty string means that step is skipped. The constants after the scripts name
 * the settings row ids and the columns of the operations, products, product_fields and
 * product_commissions tables for cursor access.
 */
package ua.com.vellario.payland.db;

public class DbTables {

    public static final String DB_TABLE_SETTINGS = "settings";
    public static final String DB_TABLE_PRODUCTS = "products";
    public static final String DB_TABLE_PRODUCT_FIELDS = "product_fields";
    public static final String DB_TABLE_PRODUCT_COMMISSIONS = "product_commissions";
    public static final String DB_TABLE_OPERATIONS = "operations";

    /**
     * Settings is a plain store of text values keyed by id; the ids come from the SETTINGS_ID
     * constants below.
     */
    public static final String SQL_CREATE_TABLE_SETTINGS =
            "create table if not exists " + DbTables.DB_TABLE_SETTINGS +
            "(id integer primary key,value text);";

    /**
     * Left empty, so DbHelper skips it. DbHelper splits the init script after it on semicolons,
     * and Java's split drops the trailing empty piece, so exactly two inserts run. Insert or
     * ignore keeps any value already stored under id 1 or 2, so running the script again never
     * resets the locale or the history length.
     */
    public static final String SQL_UPDATE_TABLE_SETTINGS =
            "";
    // 1 - locale, 2 - transaction history length
    public static final String SQL_INIT_TABLE_SETTINGS =
            "insert or ignore into settings (id,value) values(1, 'ru');" +
            "insert or ignore into settings (id,value) values(2, '100');";


    /**
     * In products, id is the row key and product_id is a separate column, so lookups by product id
     * go through that column rather than the key. Names, short names, hints, service names and
     * trade mark names each come as a ua and ru pair.
     */
    public static final String SQL_CREATE_TABLE_PRODUCTS =
            "create table if not exists " + DB_TABLE_PRODUCTS +
            "(id integer primary key,product_id integer," +
            "order_mark integer," +
            "name_ua text," +
            "name_ru text," +
            "name_short_ua text," +
            "name_short_ru text," +
            "hint_ua text," +
            "hint_ru text," +
            "type integer," +
            "nominal integer," +
            "nominal_min integer," +
            "nominal_max integer," +
            "service_name_ua text," +
            "service_name_ru text," +
            "trade_mark_name_ua text," +
            "trade_mark_name_ru text," +
            "icon_filename text," +
            "sort_order integer," +
            "st_sort_order integer," +
            "st_id integer," +
            "template_name text);";

    /**
     * Both scripts are empty, so a new or upgraded products table starts with no rows.
     */
    public static final String SQL_UPDATE_TABLE_PRODUCTS =
            "";
    public static final String SQL_INIT_TABLE_PRODUCTS =
            "";

    /**
     * The key pairs id with product_id, so the same field id can appear once for each product.
     * chars_min and chars_max sit beside input_mask for each field.
     */
    public static final String SQL_CREATE_TABLE_PRODUCT_FIELDS =
            "create table if not exists " + DB_TABLE_PRODUCT_FIELDS +
            "(id integer not null," +
            "product_id integer not null," +
            "order_mark integer," +
            "name_ua text," +
            "name_ru text," +
            "hint_ua text," +
            "hint_ru text," +
            "input_mask text," +
            "chars_min integer," +
            "chars_max integer," +
            "primary key(id,product_id));";
    public static final String SQL_UPDATE_TABLE_PRODUCT_FIELDS =
            "";
    public static final String SQL_INIT_TABLE_PRODUCT_FIELDS =
            "";

    /**
     * Allows at most one row for each pair of product_id and order_mark, and every row needs both
     * values.
     */
    public static final String SQL_CREATE_TABLE_PRODUCT_COMMISSIONS =
            "create table if not exists " + DB_TABLE_PRODUCT_COMMISSIONS +
            "(product_id integer not null," +
            "order_mark integer not null," +
            "amount_from integer," +
            "amount_to integer," +
            "amount_value integer," +
            "percent_value integer," +
            "primary key(product_id,order_mark));";

    public static final String SQL_UPDATE_TABLE_PRODUCT_COMMISSIONS =
            "";
    public static final String SQL_INIT_TABLE_PRODUCT_COMMISSIONS =
            "";


    /**
     * Autoincrement keeps ids rising and never reuses them, which DbHelper.clearOps relies on when
     * it keeps rows by their distance from max(id). Each row has its own product name and icon
     * columns, so a history row does not depend on the products table for display.
     */
    public static final String SQL_CREATE_TABLE_OPERATIONS =
            "create table if not exists " + DB_TABLE_OPERATIONS +
            "(id integer primary key autoincrement," +
            "op_state integer not null," +
            "product_id integer not null," +
            "product_type integer not null," +
            "product_name_ua text not null," +
            "product_name_ru text not null," +
            "product_icon_name text, " +
            "nominal integer not null," +
            "commission integer not null," +
            "field_value text," +
            "rrn_local text," +
            "rrn_server text," +
            "op_date text," +
            "card_serial text," +
            "card_secret text," +
            "op_comment text," +
            "op_error integer," +
            "op_error_text text);";
    public static final String SQL_UPDATE_TABLE_OPERATIONS =
            "";
    public static final String SQL_INIT_TABLE_OPERATIONS =
            "";


    /**
     * Row ids in the settings table; they match the ids inserted by SQL_INIT_TABLE_SETTINGS.
     */
    public static final int SETTINGS_ID_LOCALE = 1;
    public static final int SETTINGS_ID_TRANSACTION_HISTORY_LEN = 2;


    /**
     * Android's CursorAdapter requires a column named _id, so any query that feeds an adapter must
     * expose one, for example by aliasing id.
     */
    public static final String FIELD__ID = "_id";

    public static final String FIELD_ID = "id";
    public static final String FIELD_OP_STATE = "op_state";
    public static final String FIELD_PRODUCT_ID = "product_id";
    public static final String FIELD_PRODUCT_TYPE = "product_type";
    public static final String FIELD_PRODUCT_NAME_UA = "product_name_ua";
    public static final String FIELD_PRODUCT_NAME_RU = "product_name_ru";
    public static final String FIELD_PRODUCT_ICON_NAME = "product_icon_name";
    public static final String FIELD_NOMINAL = "nominal";
    public static final String FIELD_COMMISSION = "commission";
    public static final String FIELD_FIELD_VALUE = "field_value";
    public static final String FIELD_RRN_LOCAL = "rrn_local";
    public static final String FIELD_RRN_SERVER = "rrn_server";
    public static final String FIELD_OP_DATE = "op_date";
    public static final String FIELD_CARD_SERIAL = "card_serial";
    public static final String FIELD_CARD_SECRET = "card_secret";
    public static final String FIELD_OP_COMMENT = "op_comment";
    public static final String FIELD_OP_ERROR = "op_error";
    public static final String FIELD_OP_ERROR_TEXT = "op_error_text";

    /**
     * None of the tables created here has this column, so a cursor must supply it under this name;
     * OpListAdapter reads it.
     */
    public static final String FIELD_PRODUCT_NAME = "product_name";
    public static final String FIELD_SORT_ORDER = "sort_order";
    public static final String ORDER_MARK = "order_mark";
    public static final String FIELD_NAME_UA = "name_ua";
    public static final String FIELD_NAME_RU = "name_ru";
    public static final String FIELD_NAME_SHORT_UA = "name_short_ua";
    public static final String FIELD_NAME_SHORT_RU = "name_short_ru";
    public static final String FIELD_HINT_UA = "hint_ua";
    public static final String FIELD_HINT_RU = "hint_ru";
    public static final String FIELD_CHARS_MIN = "chars_min";
    public static final String FIELD_CHARS_MAX = "chars_max";
    public static final String FIELD_MASK = "input_mask";
    public static final String FIELD_ICON_FILENAME = "icon_filename";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_NOMINAL_MIN = "nominal_min";
    public static final String FIELD_NOMINAL_MAX = "nominal_max";
    public static final String FIELD_SERVICE_NAME_UA = "service_name_ua";
    public static final String FIELD_SERVICE_NAME_RU = "service_name_ru";
    public static final String FIELD_TRADEMARK_UA = "trade_mark_name_ua";
    public static final String FIELD_TRADEMARK_RU = "trade_mark_name_ru";
    public static final String FIELD_ST_SORT_ORDER = "st_sort_order";
    public static final String FIELD_ST_ID = "st_id";
    public static final String FIELD_TEMPLATE_NAME = "template_name";

    public static final String FIELD_AMOUNT_FROM = "amount_from";
    public static final String FIELD_AMOUNT_TO = "amount_to";
    public static final String FIELD_AMOUNT_VALUE = "amount_value";
    public static final String FIELD_PERCENT_VALUE = "percent_value";



}

/*
 * Names the product and ordered_product tables and their columns, with a CREATE statement for
 * each. DataBase reads both tables by these names, and DbHelper.onUpgrade drops them.
 */
package ua.com.vellario.payland.db;

public class ProductTable {

	// поля product
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_KEY_ID = "id";

	public static final String COLUMN_IMG = "img";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_GROUP = "grp";
	public static final String COLUMN_DATA = "data";

	public static final String DB_TABLE_PRODUCT = "product";
	public static final String DB_TABLE_PRODUCT_ICON = "product_icon";
	/**
	 * img and data are blob columns, so their bytes are stored in the row itself.
	 */
	static final String DB_CREATE_TABLE_PRODUCT =
			"create table if not exists "
					+ DB_TABLE_PRODUCT
					+ "(_id integer primary key, "
					+ "img blob, "
					+ "name text,"
					+ "grp text," + "data blob " + ");";


	public static final String DB_TABLE_ORDERED_PRODUCT = "ordered_product";

	public static final String COLUMN_COMMENT = "comment";
	/**
	 * The stored column takes the string value here, not the constant's name, so SQL written by
	 * hand must use that spelling.
	 */
	public static final String COLUMN_COMMISSION = "commition";
	public static final String COLUMN_DATETIME = "datetime";
	public static final String COLUMN_MASKED_PHONE = "masked_phone";
	public static final String COLUMN_PAYMENT = "payment";
	public static final String COLUMN_PRODUCT_ID = "product_id";
	public static final String COLUMN_RAW_PHONE = "raw_phone";
	public static final String COLUMN_ORDER_STATUS = "status";


	public static final String COLUMN_ICON_FILENAME = "icon_filename";


	/**
	 * _id here is a plain integer column rather than a key, so duplicate ids are accepted. The
	 * status column is written inline and matches COLUMN_ORDER_STATUS.
	 */
	static final String DB_CREATE_TABLE_ORDERED_PRODUCT = "create table if not exists "
			+ DB_TABLE_ORDERED_PRODUCT
			+ "("
			+ COLUMN_ID
			+ " integer"
			+ ", "
			+ COLUMN_MASKED_PHONE
			+ " text"
			+ ", "
			+ COLUMN_RAW_PHONE
			+ " text"
			+ ", "
			+ COLUMN_PAYMENT
			+ " integer"
			+ ", "
			+ COLUMN_COMMISSION
			+ " integer"
			+ ", "
			+ COLUMN_COMMENT
			+ " text"
			+ ",status "
			+

			"int" + ");";

}

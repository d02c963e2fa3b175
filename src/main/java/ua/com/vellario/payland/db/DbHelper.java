/*
 * Creates, upgrades and empties the app's SQLite database through one helper instance shared by
 * the whole process. onCreate builds the settings, products, product_fields, product_commissions
 * and operations tables from the DbTables scripts and runs each non-empty init script. onUpgrade
 * drops the data tables, calls onCreate, then applies the update and init scripts. The static
 * clear methods take a database that is already open and delete rows without changing the schema.
 */
package ua.com.vellario.payland.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

	static final String DB_NAME = "payline.sqlite";

	static final int DB_VERSION = 59;

	private static DbHelper mDbHelperInstance;

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static DbHelper getInstance() {
		return mDbHelperInstance;
	};

	/**
	 * Builds the helper lazily on the first call, and keeps the Context from that call; contexts
	 * passed on later calls are ignored.
	 */
	public static DbHelper getInstance(Context context) {
		if (mDbHelperInstance == null) {
			mDbHelperInstance = new DbHelper(context, DB_NAME, null, DB_VERSION);
		}
		return mDbHelperInstance;
	}

	private DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DbTables.SQL_CREATE_TABLE_SETTINGS);
		db.execSQL(DbTables.SQL_CREATE_TABLE_SETTINGS);
		if (DbTables.SQL_INIT_TABLE_SETTINGS.length() != 0) {
			// execSQL runs only the first statement of a script, so each one runs on its own.
			for (String sql : DbTables.SQL_INIT_TABLE_SETTINGS.split(";")) db.execSQL(sql);
		}

		db.execSQL(DbTables.SQL_CREATE_TABLE_PRODUCTS);
        // Each product-related table is created first and filled only when its init script is
        // non-empty. All of these init scripts are empty strings in DbTables, so new tables start
        // with no rows.
        if (DbTables.SQL_INIT_TABLE_PRODUCTS.length() == 0) {
		}
        else {
            db.execSQL(DbTables.SQL_INIT_TABLE_PRODUCTS);
        }

        db.execSQL(DbTables.SQL_CREATE_TABLE_PRODUCT_FIELDS);
        if (DbTables.SQL_INIT_TABLE_PRODUCT_FIELDS.length() == 0) {
        }
        else {
            db.execSQL(DbTables.SQL_INIT_TABLE_PRODUCT_FIELDS);
        }

		db.execSQL(DbTables.SQL_CREATE_TABLE_PRODUCT_COMMISSIONS);
        if (DbTables.SQL_INIT_TABLE_PRODUCT_COMMISSIONS.length() == 0) {
        }
        else {
            db.execSQL(DbTables.SQL_INIT_TABLE_PRODUCT_COMMISSIONS);
        }

        db.execSQL(DbTables.SQL_CREATE_TABLE_OPERATIONS);
		if (DbTables.SQL_INIT_TABLE_OPERATIONS.length() == 0) {
		}
		else {
            db.execSQL(DbTables.SQL_INIT_TABLE_OPERATIONS);
        }

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Settings is not dropped, so its stored values survive a version change. Only the product
        // and ordered_product tables and the four data tables are rebuilt, and their rows are
        // lost.
        db.execSQL("DROP TABLE IF EXISTS product");
        db.execSQL("DROP TABLE IF EXISTS ordered_product");
        db.execSQL("DROP TABLE IF EXISTS " + DbTables.DB_TABLE_PRODUCTS);
        db.execSQL("DROP TABLE IF EXISTS " + DbTables.DB_TABLE_PRODUCT_FIELDS);
        db.execSQL("DROP TABLE IF EXISTS " + DbTables.DB_TABLE_PRODUCT_COMMISSIONS);
        db.execSQL("DROP TABLE IF EXISTS " + DbTables.DB_TABLE_OPERATIONS);
		this.onCreate(db);
        try {
            db.execSQL(DbTables.SQL_CREATE_TABLE_SETTINGS);
        } catch(Exception e) {
        }

		if (DbTables.SQL_UPDATE_TABLE_SETTINGS.length() != 0) {
			db.execSQL(DbTables.SQL_UPDATE_TABLE_SETTINGS);
		}

		// The settings init rows use insert or ignore, so after onCreate has inserted ids 1 and 2
		// this second run changes nothing and existing values stay.
		if (DbTables.SQL_INIT_TABLE_SETTINGS.length() != 0) {
			// execSQL runs only the first statement of a script, so each one runs on its own.
			for (String sql : DbTables.SQL_INIT_TABLE_SETTINGS.split(";")) db.execSQL(sql);
		}

		if (DbTables.SQL_UPDATE_TABLE_PRODUCTS.length() != 0) {
			db.execSQL(DbTables.SQL_UPDATE_TABLE_PRODUCTS);
		}

		if (DbTables.SQL_INIT_TABLE_PRODUCTS.length() != 0) {
			db.execSQL(DbTables.SQL_INIT_TABLE_PRODUCTS);
		}


		if (DbTables.SQL_UPDATE_TABLE_PRODUCT_FIELDS.length() != 0) {
			db.execSQL(DbTables.SQL_UPDATE_TABLE_PRODUCT_FIELDS);
		}

		if (DbTables.SQL_INIT_TABLE_PRODUCT_FIELDS.length() != 0) {
			db.execSQL(DbTables.SQL_INIT_TABLE_PRODUCT_FIELDS);
		}

		if (DbTables.SQL_UPDATE_TABLE_PRODUCT_COMMISSIONS.length() != 0) {
			db.execSQL(DbTables.SQL_UPDATE_TABLE_PRODUCT_COMMISSIONS);
		}

		if (DbTables.SQL_INIT_TABLE_PRODUCT_COMMISSIONS.length() != 0) {
			db.execSQL(DbTables.SQL_INIT_TABLE_PRODUCT_COMMISSIONS);
		}

		if (DbTables.SQL_UPDATE_TABLE_OPERATIONS.length() != 0) {
			db.execSQL(DbTables.SQL_UPDATE_TABLE_OPERATIONS);
		}
		if (DbTables.SQL_INIT_TABLE_OPERATIONS.length() != 0) {
			db.execSQL(DbTables.SQL_INIT_TABLE_OPERATIONS);
		}

	}


	/**
	 * Rows keyed by product_id in product_commissions and product_fields are deleted before the
	 * products themselves. These deletes run outside a transaction, so the caller decides whether
	 * to wrap them in one.
	 */
	public static void clearProducts(SQLiteDatabase db) {
		db.execSQL("delete from product_commissions;");
		db.execSQL("delete from product_fields;");
		db.execSQL("delete from products;");
	}

	public static void clearAllOps(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			db.execSQL("delete from operations;");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Example: with ids up to 1200, rows with id 700 and below are deleted, which leaves 701 to
	 * 1200. On an empty table max(id) is null, the comparison is never true, and nothing is
	 * deleted.
	 */
	public static void clearOps(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			// keep only the latest 500 operations
			db.execSQL("delete from operations where id<=(select max(id)-500 from operations );");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}


}

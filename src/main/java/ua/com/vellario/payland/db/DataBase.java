/*
 * Wraps a writable database taken from the shared DbHelper and returns every row of the product
 * and ordered_product tables as cursors. open must run before either query, or mDB is still null.
 */
package ua.com.vellario.payland.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DataBase {

	private SQLiteDatabase mDB;
	private final Context mCtx;

	public DataBase(Context ctx) {
		mCtx = ctx;

	}

	public void open() {
		mDB = DbHelper.getInstance(mCtx).getWritableDatabase();
	}

	public void close() {
		if (mDB != null)
			mDB.close();
	}

	public Cursor getAllProductData() {
		return mDB.query(ProductTable.DB_TABLE_PRODUCT, null, null, null, null,
				null, null);
	}

	public Cursor getAllOrderData() {
		return mDB.query(ProductTable.DB_TABLE_ORDERED_PRODUCT, null, null,
				null, null, null, null);
	}

}

/*
 * Models one payment operation from creation to its recorded outcome and mirrors it to the local
 * operations table. setProduct copies the product's id, type, names and icon. After that,
 * setSimpleFieldValue and calcAndSetAmounts fill the field value, nominal and commission from that
 * product, and initialCheckOperation validates them. insertToDb writes a new row and remembers its
 * row id, and updateToDb later rewrites only the state, error, server RRN and card data of that
 * row. loadFromDb rebuilds the stored values but not the Product reference, so calls that read
 * product need setProduct first.
 */
package ua.com.vellario.payland;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ua.com.vellario.payland.db.DbHelper;

public class PaylineOperation {
	private PaylineOperationState state;
	private String fieldValue;
	private String fieldValueEx;
	/**
	 * Id of the product's first field, set by setSimpleFieldValue; 0 until then.
	 */
	private int fieldType;
	
	/**
	 * Zero means no server reference yet, and updateToDb then skips the rrn_server column.
	 */
	private long serverRRN;
	/**
	 * Filled by setClientRRN from the terminal; insertToDb writes rrn_local only when it is
	 * nonzero.
	 */
	private long clientRRN;
	private long nominal;
	private long commission;
	
	/**
	 * Held only in memory; loadFromDb restores the copied product fields below but not this
	 * reference.
	 */
	private Product product;
	private String productNameUA;
	private String productNameRU;
	private String productIconName;
	private int productType;
	private long productId;
	
	private Date opDate;
	/**
	 * -1 means no error code is recorded; updateToDb writes op_error only for other values.
	 */
	private int paylineErrCode;
	private String paylineErrMsg;
	/**
	 * Row id in the operations table, -1 until insertToDb or loadFromDb sets it; updateToDb finds
	 * its row by this id.
	 */
	private long dbRowId;

	private String comment;
	
	private String cardSerial;
	private String cardSecret;

	public void setState(PaylineOperationState value) {
		state = value;
	}
	public void setState(int stateID) {
		state = PaylineOperationState.parse(stateID);
	}
	public PaylineOperationState getState() {
		return state;
	}
	public void setServerRRN(long value) {
		serverRRN = value;
	}
	public long getServerRRN() {
		return serverRRN;
	}
	public void setComment(String value) {
		comment = value;
	}
	/**
	 * Returns the RU name whatever the terminal language is.
	 */
	public String getProductName() {
		return productNameRU;
	}
	public String getComment() {
		return comment;
	}
	public long getNominal() {
		return nominal;
	}
	public long getCommission() {
		return commission;
	}
	/**
	 * Total charged: with external commission it exceeds the nominal by the commission, and with
	 * internal commission it equals the amount passed to calcAndSetAmounts.
	 */
	public long getFullAmount() {
		return nominal + commission;
	}
	public void setDateTime() {
		opDate = new Date();
	}
	/**
	 * Stamps opDate with the current time on first use, so a later insertToDb stores the same
	 * moment shown here.
	 */
	public String getDateTimeStr() {
		if (null == opDate) {
			opDate = new Date();
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(opDate);
	}
	public int getPaylineErrCode() {
		return paylineErrCode;
	}
	public void setPaylineErrCode(int value) {
		paylineErrCode = value;
	}	
	public String getPaylineErrMsg() {
		return paylineErrMsg;
	}
	/**
	 * True for -1 (no code set yet), 0 and 923.
	 */
	public boolean isErrSuccessOrUnset() {
		return (paylineErrCode == -1) || (paylineErrCode == 0) || (paylineErrCode == 923);
	}
	public void setPaylineErrMsg(String value) {
		paylineErrMsg = value;
	}
	public PaylineOperation() {
		serverRRN = 0;
		clientRRN = 0;
		nominal = 0;
		commission = 0;
		fieldType = 0;
		state = PaylineOperationState.NEW;
		paylineErrCode = -1;
		dbRowId = -1;
	}
	public void setProduct(Product value) {
		product = value;
		productId = value.getProductId();
		productType = value.getType();
		productNameUA = value.getNameUA();
		productNameRU = value.getNameRU();
		productIconName = value.getIconFileName();
	}
	public long getProductId() {
		return productId;
	}
	public int getProductType() {
		return productType;
	}
	/**
	 * Throws -100 without changing any field when the product is missing or has no fields.
	 */
	public void setSimpleFieldValue(String value) throws PaylineException {
		if (null == product) {
			throw new PaylineException(-100, "Product not set");
		}
		if ((null == product.getFields()) || (product.getFields().length == 0)) {
			throw new PaylineException(-100, "Product has no field(s)");
		}
		fieldValue = value;
		// берем тип первого поля
		fieldType = product.getFields()[0].getId();
	}
	public String  getSimpleFieldValue() {
		return fieldValue;
	}
	public int getSimpleFieldType() {
		return fieldType;
	}
	
	/**
	 * Derives nominal and commission from nomVal using the first commission band whose range holds
	 * it, with the low bound inclusive and the high bound exclusive. The first band's isExternal
	 * flag decides the mode for all bands. With no bands or no matching band, nominal is nomVal
	 * and commission is 0. The fields are assigned only at the end, so a thrown exception keeps
	 * the previous amounts.
	 */
	public void calcAndSetAmounts(long nomVal) throws PaylineException {
		if (nomVal < 0) {
			throw new PaylineException(-201, "Invalid nominal");
		}
		if (null == product) {
			throw new PaylineException(-100, "Product not set");
		}
		long calcNominal = nomVal;
		long calcCommission = 0;
		ProductCommission[] productCommissions = product.getCommissions();
		if ((productCommissions != null) && (productCommissions.length > 0)) {
			if (productCommissions[0].isExternal()) {
				calcNominal = nomVal;
				for (ProductCommission pc : productCommissions) {
					if (nomVal >= pc.getLowBound() && nomVal < pc.getHighBound()) {
						if (pc.getPercent() != 0) {
							// Percent is scaled by 10000, with one extra digit for half-up
							// rounding: nomVal 1234 and percent 150 give 1851000/10000 = 185, then
							// +5 = 190, then /10 = 19 (exact value 18.51).
							long tmp = (nomVal * 10  * pc.getPercent()) / 10000 + 5;  // округляем
							tmp = tmp / 10;
							calcCommission = tmp;
						} else {
							calcCommission = pc.getAmount();
						}
						break;
					}
				}
			} else {
				// Commission is internal
				if (product.getType() == Product.TYPE_VOUCHER) {
					// Vouchers accept only external commission.
					throw new PaylineException(-201, "Internal commission for payment cards");
				}
				for (ProductCommission pc : productCommissions) {
					if (nomVal >= pc.getLowBound() && nomVal < pc.getHighBound()) {
						if( pc.getPercent() != 0 ) {
							// Internal mode folds the commission into nomVal: calcCommission =
							// nomVal - calcNominal, so nominal + commission equals nomVal. The -5
							// before the division by 10 shifts the rounding of the percent part.
							long tmp = nomVal + (nomVal * 10 * pc.getPercent() / 10000 - 5) / 10;  
							calcNominal = tmp;
							calcCommission = nomVal - tmp;
						} else {
							calcNominal = nomVal + pc.getAmount();
							// A fixed amount raises the nominal by the amount and sets the
							// commission to its negative, which keeps the sum at nomVal.
							calcCommission = nomVal - (nomVal + pc.getAmount());
						}
						break;
					}
				}
			}
		}
		nominal = calcNominal;
		commission = calcCommission;
	}
	/**
	 * Needs product and opDate set before the call; opDate is set by setDateTime or
	 * getDateTimeStr. Stores the row id returned by insert, which SQLiteDatabase reports as -1 on
	 * failure.
	 */
	public void insertToDb() {
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			db.beginTransaction();
			cv.put("op_state", state.getId());
			cv.put("product_type", product.getType());
			cv.put("product_id", productId);
			cv.put("product_name_ua", productNameUA);
			cv.put("product_name_ru", productNameRU);
			cv.put("product_icon_name", productIconName);
			cv.put("nominal", nominal);
			cv.put("commission", commission);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put("op_date", dateFormat.format(opDate));
			cv.put("field_value", getSimpleFieldValue());
			if (0 != clientRRN) {
				cv.put("rrn_local", clientRRN);
			}
			cv.put("op_comment", comment);
			dbRowId = db.insert("operations", null, cv);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Writes only the changeable columns of the row found by dbRowId, so insertToDb or loadFromDb
	 * must run first. Unset values are omitted and their stored columns stay as they were: error
	 * -1, an empty message, server RRN 0 and empty card data.
	 */
	public void updateToDb() {
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			db.beginTransaction();
			if (-1 != paylineErrCode)
				cv.put("op_error", paylineErrCode);
			if ((null != paylineErrMsg) && (paylineErrMsg.length() != 0))
				cv.put("op_error_text", paylineErrMsg);
			cv.put("op_state", state.getId());
			if (0 != serverRRN) {
				cv.put("rrn_server", serverRRN);
			}
			if (!Tools.isEmpty(this.cardSerial)) {
			  cv.put("card_serial", cardSerial);
            }
			if (!Tools.isEmpty(this.cardSecret)) {
              cv.put("card_secret", cardSecret);
            }

			db.update("operations", cv, "id=?",new String[]{ Long.toString(dbRowId) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}		
	}	
	/**
	 * Sets dbRowId to Id even when no row matches. Returns true only after a row has been read.
	 * Any exception, such as an unparsable op_date, leaves the result false while keeping the
	 * fields already assigned.
	 */
	public boolean loadFromDb(long Id) {
		boolean rc = false;
		SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		dbRowId = Id;
		Cursor cur = null;
		try {
			cur = db.query("operations", new String[] {
                    "op_state",
                    "product_id",
                    "product_type",
                    "product_name_ua",
                    "product_name_ru",
                    "product_icon_name",
					"nominal", 
					"commission" ,
					"field_value",
					"rrn_local",
					"rrn_server",
					"op_date",
					"card_serial",
                    "card_secret",
					"op_comment", 
					"op_error",
					"op_error_text" }, "id=?", new String[] { Long
					.toString(Id) }, null, null, null, null);
			
			if (cur.moveToNext()) {
				state = PaylineOperationState.parse(cur.getInt(cur.getColumnIndex("op_state")));
				productId = cur.getLong(cur.getColumnIndex("product_id"));
				productType = cur.getInt(cur.getColumnIndex("product_type"));
				productNameUA = cur.getString(cur.getColumnIndex("product_name_ua"));
				productNameRU = cur.getString(cur.getColumnIndex("product_name_ru"));
				productIconName = cur.getString(cur.getColumnIndex("product_icon_name"));				
				nominal = cur.getLong(cur.getColumnIndex("nominal"));
				commission = cur.getLong(cur.getColumnIndex("commission"));
				comment = cur.getString(cur.getColumnIndex("op_comment"));
				paylineErrCode = cur.getInt(cur.getColumnIndex("op_error"));
				paylineErrMsg = cur.getString(cur.getColumnIndex("op_error_text"));
				clientRRN = cur.getLong(cur.getColumnIndex("rrn_local"));
				serverRRN = cur.getLong(cur.getColumnIndex("rrn_server"));
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String strDT = cur.getString(cur.getColumnIndex("op_date"));
				opDate = dateFormat.parse(strDT);
				// Empty stored strings keep the current in-memory values instead of overwriting
				// them.
				String fv = cur.getString(cur.getColumnIndex("field_value"));
				if (!Tools.isEmpty(fv))
					fieldValue = fv;
				fv = cur.getString(cur.getColumnIndex("card_serial"));
				if (!Tools.isEmpty(fv))
					cardSerial = fv;
				fv = cur.getString(cur.getColumnIndex("card_secret"));
				if (!Tools.isEmpty(fv))
					cardSecret = fv;
				rc = true;
			}
		} catch(Exception e) {
			
		} finally {
			if (cur != null) cur.close();
		}
		return rc;
	}
	/**
	 * Returns a localized message for each failed check; an empty list means the operation may
	 * proceed. For online products, fieldValue must be non-null before the call.
	 */
	public List<String> initialCheckOperation(Activity activity) {
		List<String> errorList = new ArrayList<String>();
		if (null == product) {
			errorList.add("Internal error: no product");
		} else {
			if ( (product.getType() == Product.TYPE_ONLINE) && (fieldValue.trim().length() == 0) ) {
				errorList.add(activity.getString(R.string.err_online_field_not_filled));
			} else if ( (product.getType() == Product.TYPE_ONLINE) && (fieldType == 1) ) {
				if (-1 != fieldValue.trim().indexOf('_')) {
					errorList.add(activity.getString(R.string.err_online_field_not_filled));
				}
			}
			// Nominal must be at least 1 and within the product's min/max range.
			if (nominal < 1) {
				errorList.add(activity.getString(R.string.err_online_invalid_amount));
			} else if (!product.inputNominalValid(nominal)) {
				errorList.add(activity.getString(R.string.err_online_invalid_amount));
			}
			if (commission < 0) {
				errorList.add(activity.getString(R.string.err_online_invalid_commission));
			}
		}
		return errorList;
	}
	
	public long getClientRRN() {
		return clientRRN;
	}
	/**
	 * Draws a fresh id from Terminal on each call, replacing any earlier one.
	 */
	public void setClientRRN() {
		clientRRN = Terminal.getInstance().getNewPaylineClientId();
	}
	public String getCardSerial() {
		return cardSerial;
	}
	public void setCardSerial(String cardSerial) {
		this.cardSerial = cardSerial;
	}
	public String getCardSecret() {
		return cardSecret;
	}
	public void setCardSecret(String cardSecret) {
		this.cardSecret = cardSecret;
	}

	public long getDbRowId() { return dbRowId; }

	public String getProductIconName() { return productIconName; }

	public String getFieldValueEx() { return fieldValueEx; }

	public void setFieldValueEx(String fieldValueEx) { this.fieldValueEx = fieldValueEx; }
}

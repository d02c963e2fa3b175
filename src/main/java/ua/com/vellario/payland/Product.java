/*
 * Holds one catalogue product with bilingual names, amount limits, input fields and commission
 * bands, and saves it to the products, product_fields and product_commissions tables. Its database
 * id packs the group id stId and productId into one number. setType invalidates that id for
 * unknown types, so saveToDb refuses the product. compareTo orders products for display,
 * inputNominalValid checks amounts against the limits, and the language-dependent getters pick UA
 * or RU text from the Terminal setting.
 */
package ua.com.vellario.payland;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Locale;

public class Product implements Comparable<Product>,Serializable {
	private static final long serialVersionUID = -5031659208329438114L;

	public static int TYPE_VOUCHER = 3001;
	
	public static int TYPE_ONLINE = 3002;

	/**
	 * Multiplier that packs stId above productId in Id.
	 */
	private long MULT_COEF = 10000;
	
	/**
	 * Composite database id; -1 marks the product as invalid.
	 */
	private long Id = -1;

	private long productId = -1;
	
	private int type = TYPE_ONLINE;
	
	private String nameUA;

	private String nameRU;

	private String nameShortUA;

	private String nameShortRU;

	private String hintUA;

	private String hintRU;
	
	private long nominal = -1;
	
	/**
	 * -1 in nominalMin and nominalMax means no limit; their setters map any value at or below 0 to
	 * -1.
	 */
	private long nominalMin = -1;
	
	private long nominalMax = -1;
	
	private String serviceNameUA;

	private String serviceNameRU;
	
	private String tradeMarkNameUA;
	
	private String tradeMarkNameRU;

	private String iconFileName;
	
	private int sortOrder = -1;
	private int stSortOrder = -1;
	
	private int stId = -1;

	private String templateName;

	private ProductField[] fields;

	private ProductCommission[] commissions;
	
	/**
	 * Orders by stSortOrder, then sortOrder, then upper-cased nameUA, then Id, each by
	 * subtraction, so a negative result puts this product first.
	 */
	public int compareTo(Product another) {
		int rc = (stSortOrder - another.stSortOrder);
		if (0 == rc) {
			rc = (sortOrder - another.sortOrder);
			if (0 == rc) {
				rc = (nameUA.toUpperCase(Locale.getDefault()).compareTo(another.nameUA.toUpperCase()));
				if (rc == 0) {
					rc = (int)(this.Id - another.Id);
				}
			}
		}
		return rc;
	}	

	/**
	 * Id = stId * 10000 + productId; for example, stId 12 and productId 345 give 120345.
	 */
	public Product(long product_id, int _stId, String _nameUA, String _nameRU) {
		Id = _stId * MULT_COEF + product_id;
		productId = product_id;
		stId = _stId;
		nameUA = _nameUA;
		nameRU = _nameRU;
	}
	public long getDbId() {
		return Id;
	}
	public long getProductId() {
		return productId;
	}	
	public void setIconFileName(String value) {
		// A blank or null name is stored as null, so getIconFilePath then returns null.
		if ((null != value) && !(value.trim().length() == 0)) {
			iconFileName = value;
		} else {
			iconFileName = null;
		}
	}
	public void setTemplateName(String value) {
		if ((null != value) && !(value.trim().length() == 0)) {
			templateName = value;
		} else {
			templateName = null;
		}
	}
	public String getTemplateName() {
		return templateName;
	}
	/**
	 * Returns null when no template name is set; otherwise returns the file content loaded by
	 * Terminal.
	 */
	public String getTemplateData() {
		return Tools.isEmpty(templateName) ? null : Terminal.getInstance().loadTemplateFile(templateName);
	}

	/**
	 * Builds a path under the Terminal app directory, or returns null for a blank name.
	 */
	public String getIconFilePath() {
		if ((null == iconFileName) || (iconFileName.trim().length() == 0)) {
			return null;
		} else {
			return Terminal.getInstance().getAppDir() + "/" + iconFileName;
		}
	}
	public static String getIconFilePath(String iconFileName) {
		if ((null == iconFileName) || Tools.isEmpty(iconFileName)) {
			return null;
		} else {
			return Terminal.getInstance().getAppDir() + "/" + iconFileName;
		}
	}

	public String getIconFileName() {
		return iconFileName;
	}
	
	public void setSortOrder(int value) {
		sortOrder = value;
	}
	
	public void setStSortOrder(int value) {
		stSortOrder = value;
	}
	
	public int getStId() {
		return stId;
	}
	
	public void setNameShort(String nameShortUA, String nameShortRU) {
		if ((null == nameShortUA) || (nameShortUA.length() == 0)) {
			this.nameShortUA = null;
		} else {
			this.nameShortUA = nameShortUA;
		}
		if ((null == nameShortRU) || (nameShortRU.length() == 0)) {
			this.nameShortRU = null;
		} else {
			this.nameShortRU = nameShortRU;
		}
	}

	public void setNominal(long v) { nominal = v; };

	public long getNominal() { return nominal; };	
	
	public void setNominalMin(long v) { 
		if (v <= 0) {
			nominalMin = -1;
		} else {
			nominalMin = v;
		}
	};
		
	public void setNominalMax(long v) { 
		if (v <= 0) {
			nominalMax = -1;
		} 	else {
			nominalMax = v;
		}
	};
	

	/**
	 * Any type other than the two known codes sets both type and Id to -1, which makes saveToDb
	 * throw -100. A valid type does not recompute Id.
	 */
	public void setType(int type) {
		if ((type == TYPE_ONLINE) || (type == TYPE_VOUCHER)) {
			this.type = type;
		} else {
			this.type = -1;
			this.Id = -1;
		}
	}
    public int getType() {
    	return type;
    }

    public void setServiceName(String nameUA, String nameRU) {
    	this.serviceNameUA = nameUA;
    	this.serviceNameRU = nameRU;
    }

    public String getServiceName() {
        return Terminal.getInstance().isUA() ? serviceNameUA : serviceNameRU;
    }

    public void setTradeMarkName(String nameUA, String nameRU) {
    	this.tradeMarkNameUA = nameUA;
    	this.tradeMarkNameRU = nameRU;
    }

	public void setHint(String hintUA, String hintRU) {
		this.hintUA = hintUA;
		this.hintRU = hintRU;
	}

	public String getHint() { return Terminal.getInstance().isUA() ? hintUA : hintRU; }

	/**
	 * An empty array is stored as null, so callers need to test only for null;
	 * PaylineOperation.setSimpleFieldValue rejects such products.
	 */
	public void setFields(ProductField[] fields) {
		if ((null == fields) || (fields.length == 0)) {
			this.fields = null;
		} else {
			this.fields = fields;
		}
	}

	public ProductField[] getFields() { return fields; }

	public void setCommissions(ProductCommission[] commissions) {
		this.commissions = commissions;
	}

    public ProductCommission[] getCommissions() {
        return commissions;
    }

    /**
     * True when there are no bands, as in calcAndSetAmounts, which then leaves the nominal
     * unchanged and adds no commission.
     */
    public boolean isCommissionExternal() {
		return (null == commissions) || (commissions.length == 0) || commissions[0].isExternal();
	}

	/**
	 * Writes the product row, then one row per field and one per commission band, each linked by
	 * the composite Id and ordered in order_mark by its array index. The same ContentValues is
	 * cleared and reused for every child row. Throws -100 before any insert when Id is -1.
	 */
	public void saveToDb(SQLiteDatabase db, int order_mark) throws PaylineException {
		if (-1 == this.Id) {
			throw new PaylineException(-100, "Product is not valid");
		}
		ContentValues cv = new ContentValues();
		cv.put("id", this.Id);
		cv.put("order_mark", order_mark);
		cv.put("product_id", this.productId);
		cv.put("name_ua", this.nameUA);
		cv.put("name_ru", this.nameRU);
		cv.put("name_short_ua", this.nameShortUA);
		cv.put("name_short_ru", this.nameShortRU);
		cv.put("hint_ua", this.hintUA);
		cv.put("hint_ru", this.hintRU);
		cv.put("type", this.type);
		cv.put("nominal", this.nominal);
		cv.put("nominal_min", this.nominalMin);
		cv.put("nominal_max", this.nominalMax);
		cv.put("service_name_ua", this.serviceNameUA);
		cv.put("service_name_ru", this.serviceNameRU);
		cv.put("trade_mark_name_ua", this.tradeMarkNameUA);
		cv.put("trade_mark_name_ru", this.tradeMarkNameRU);
		cv.put("icon_filename", this.iconFileName);
		cv.put("sort_order", this.sortOrder);
		cv.put("st_sort_order", this.stSortOrder);
		cv.put("st_id", this.stId);
		cv.put("template_name", this.templateName);
		db.insert("products", null, cv);
		if ((null == this.fields) || (this.fields.length == 0)) {
			// no fields
		} else {
			for (int i = 0; i < fields.length; i++) {
				ProductField fi = fields[i];
				cv.clear();
				cv.put("id", fi.getId());
				cv.put("product_id", this.Id);
				cv.put("order_mark", i);
				cv.put("name_ua", fi.getNameUA());
				cv.put("name_ru", fi.getNameRU());
				cv.put("hint_ua", fi.getHintUA());
				cv.put("hint_ru", fi.getHintRU());
				cv.put("input_mask", fi.getInputMask());
				cv.put("chars_min", fi.getCharsMin());
				cv.put("chars_max", fi.getCharsMax());
				db.insert("product_fields", null, cv);
			}
		}
		if ((null == this.commissions) || (this.commissions.length == 0)) {
			// no coms
		} else {
			for (int i = 0; i < this.commissions.length; i++) {
				ProductCommission pc = this.commissions[i];
				cv.clear();
				cv.put("product_id", this.Id);
				cv.put("order_mark", i);
				cv.put("amount_from", pc.getLowBound());
				cv.put("amount_to", pc.getHighBound());
				cv.put("amount_value", pc.getAmount());
				cv.put("percent_value", pc.getPercent());
				db.insert("product_commissions", null, cv);
			}
		}
	}	
	
	/**
	 * Accepts a non-negative amount that lies within the set limits; a limit of -1 is skipped.
	 * With nominalMin 100 and nominalMax -1, 50 fails and 5000 passes.
	 */
	public boolean inputNominalValid(final long Nominal ) {
		return (Nominal >= 0) &&
				((this.nominalMin <= 0) || (Nominal >= this.nominalMin)) && ((this.nominalMax <= 0) || (Nominal <= this.nominalMax));
	}

	public String getName() {
		return Terminal.getInstance().isUA() ? nameUA : nameRU;
	}

	public String getNameUA() {
		return  nameUA;
	}

	public String getNameRU() {
		return  nameRU;
	}

}

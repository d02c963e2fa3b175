/*
 * Describes one input field of a product: id, UA and RU names and hints, an input mask and length
 * limits. getName and getHint choose the language from Terminal's isUA and return the stored RU
 * value as is. getNameRU and getHintRU fall back to the UA text when the RU one is null or blank.
 */
package ua.com.vellario.payland;

import java.io.Serializable;

public class ProductField implements Serializable{
	private static final long serialVersionUID = 1278050017396468904L;
	
	/**
	 * -1 is only the initial value; the constructor always overwrites both limits.
	 */
	private int charsMin = -1;
	private int charsMax = -1;
	private int id;
	private String nameUA;
	private String nameRU;
	private String hintUA;
	private String hintRU;
	private String inputMask;

	public ProductField(int id, String nameUA, String nameRU, String hintUA, String hintRU, String inputMask, int charsMin, int charsMax) {
		this.id =  id;
		this.nameUA =  nameUA;
		this.nameRU =  nameRU;
		this.hintUA =  hintUA;
		this.hintRU =  hintRU;
		this.inputMask = inputMask;
		this.charsMin = charsMin;
		this.charsMax = charsMax;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		// Unlike getNameRU, this returns nameRU with no UA fallback, so a blank RU name comes
		// through blank.
		return Terminal.getInstance().isUA() ? nameUA : nameRU;
	}

	public String getHint() {
		return Terminal.getInstance().isUA() ? hintUA : hintRU;
	}

	public String getInputMask() {
		return inputMask;
	}

	public int getCharsMin() {
		return charsMin;
	}

	public int getCharsMax() {
		return charsMax;
	}

	public String getNameUA() {
		return nameUA;
	}

	public String getNameRU() {
		// Example: nameRU of "  " trims to length 0, so nameUA is returned.
		if ((nameRU == null) || (nameRU.trim().length() == 0)){
			return nameUA;
		}
		return nameRU;
	}

	public String getHintUA() {
		return hintUA;
	}

	public String getHintRU() {
		if ((hintRU == null) || (hintRU.trim().length() == 0)){
			return hintUA;
		}
		return hintRU;
	}
}

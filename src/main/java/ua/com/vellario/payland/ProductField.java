package ua.com.vellario.payland;

import java.io.Serializable;

public class ProductField implements Serializable{
	private static final long serialVersionUID = 1278050017396468904L;
	
	private int charsMin = -1;
	private int charsMax = -1;
	private int id;
	private String nameUA;
	private String nameRU;
	private String hintUA;
	private String hintRU;
	private String inputMask;

	public ProductField(int id, String nameUA1, String nameRU1, String hintUA1, String hintRU1, String inputMask1, int charsMin1, int charsMax1) {
		this.id =  id;
		this.nameUA =  nameUA1;
		this.nameRU =  nameRU1;
		this.hintUA =  hintUA1;
		this.hintRU =  hintRU1;
		this.inputMask = inputMask1;
		this.charsMin = charsMin1;
		this.charsMax = charsMax1;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		// The language is read from the terminal on every call. Unlike getNameRU, this returns the
		// RU name as stored, even when blank.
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
		// A null or blank RU name falls back to the UA name.
		if ((nameRU == null) || (nameRU.trim().length() == 0)){
			return nameUA;
		}
		return nameRU;
	}

	public String getHintUA() {
		return hintUA;
	}

	public String getHintRU() {
		// A null or blank RU hint falls back to the UA hint.
		if ((hintRU == null) || (hintRU.trim().length() == 0)){
			return hintUA;
		}
		return hintRU;
	}
}

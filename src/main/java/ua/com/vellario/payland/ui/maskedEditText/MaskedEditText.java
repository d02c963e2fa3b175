/*
 * The text is kept as a list of slot chars, rawText, and redrawn through the mask after every
 * change. Its own TextWatcher does this in three steps. beforeTextChanged notes whether the whole
 * text is being replaced. onTextChanged either extracts rawText from the new text, or edits
 * rawText at the slot index of the changed range. afterTextChanged calls show, which writes the
 * mask form with the editing flag set, so the watcher skips that write. setMask and
 * setCharRepresentation re-extract the current text through refresh.
 */
package ua.com.vellario.payland.ui.maskedEditText;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * EditText that keeps its text in the form of a mask. Every mask char found in the char
 * representation (default "#") is a slot; the other mask chars are shown as they are. The text
 * is the mask with the typed chars in the slots, in order, and '_' in the slots not yet filled,
 * e.g. mask "(___)___-__-__" with representation "_*" shows "(050)123-__-__".
 * <p>
 * setText (the caller's text, after the filters) fills the slots anew from the chars that can
 * fill a slot: digits for the number and phone input types, any other visible char otherwise.
 * Typing fills the slots from the cursor on and deleting clears the filled slots it covers
 * (backspace over a separator clears the filled slot before it). The cursor stays after the
 * last filled slot. The widget writes its own text past the filters.
 * <p>
 * Without a mask, or with a mask that has no slot, it is a plain EditText.
 */
public class MaskedEditText extends EditText {

	/**
	 * This char marks a slot not yet filled. When text is extracted, it leaves a slot empty, and
	 * it can never fill one.
	 */
	private static final char EMPTY_SLOT = '_';

	/**
	 * With a null mask, or a mask without slots, the widget acts as a plain EditText.
	 */
	private String mask;
	private String charRepresentation = "#";
	/**
	 * The slot chars in order. onTextChanged trims it, so it is never longer than the number of
	 * slots.
	 */
	private StringBuilder rawText = new StringBuilder();

	/**
	 * editing is true only while show writes, so that write does not come back through the
	 * watcher. wholeText is set before every outside change: a change that replaces the entire
	 * text is handled by extract rather than edited by position.
	 */
	private boolean editing = false;
	private boolean wholeText = false;

	public MaskedEditText(Context context) {
		super(context);
		// A watcher of its own: TextView.onTextChanged has the watcher's signature.
		addTextChangedListener(new MaskWatcher());
	}

	public MaskedEditText(Context context, int inputType) {
		this(context);
		// Changing the input type afterwards changes which chars can fill a slot, but the current
		// text is not re-extracted.
		setInputType(inputType);
	}

	public void setMask(String mask) {
		this.mask = mask;
		// The current text is read again under the new mask. For example, text "0501234567" under
		// "(###)###-##-##" becomes raw "0501234567" and shows "(050)123-45-67".
		refresh();
	}

	public void setCharRepresentation(String charRepresentation) {
		this.charRepresentation = charRepresentation;
		refresh();
	}

	/**
	 * The chars typed into the slots, without the mask.
	 */
	public String getRawText() {
		if (!hasMask()) {
			return getText().toString();
		}
		return rawText.toString();
	}

	/**
	 * With no mask the text is left as it is, and rawText is not touched.
	 */
	private void refresh() {
		if (hasMask()) {
			rawText = extract(getText());
			show(getText());
		}
	}

	/**
	 * Writes the mask form of rawText, past the filters, and puts the cursor after the last
	 * filled slot.
	 */
	private void show(Editable s) {
		StringBuilder text = new StringBuilder();
		int filled = 0;
		// The cursor becomes the first empty slot when nothing has been filled yet, and otherwise
		// the place after the last filled slot. With mask "##-##" and raw "12", the text is
		// "12-__" and the cursor is 2. With raw "1234" the cursor is 5, the end.
		int cursor = -1;
		for (int i = 0; i < mask.length(); i++) {
			if (isSlot(i)) {
				if (filled < rawText.length()) {
					text.append(rawText.charAt(filled++));
					cursor = i + 1;
				} else {
					if (cursor < 0) {
						cursor = i;
					}
					text.append(EMPTY_SLOT);
				}
			} else {
				text.append(mask.charAt(i));
			}
		}

		editing = true;
		InputFilter[] filters = s.getFilters();
		// The filters are removed because a length or char filter could reject the mask chars or
		// the '_' chars. They are put back right after the write.
		s.setFilters(new InputFilter[0]);
		s.replace(0, s.length(), text);
		s.setFilters(filters);
		editing = false;
		// The cursor is never beyond the text, because the text is always exactly as long as the
		// mask.
		setSelection(Math.max(0, cursor));
	}

	/**
	 * The slot chars of a text: mask chars at their places are passed over, an '_' or
	 * representation char leaves its slot empty, the other chars that can fill a slot fill the
	 * next one.
	 */
	private StringBuilder extract(CharSequence text) {
		// With mask "(###)", text "(1_3)" gives "13". The '(' and ')' are passed over at their
		// places, and the '_' uses up a slot. Shown again, this becomes "(13_)", because an empty
		// slot in the middle closes up.
		StringBuilder raw = new StringBuilder();
		int m = 0;
		// Once the mask runs out, the remaining chars are dropped.
		for (int i = 0; i < text.length() && m < mask.length(); i++) {
			char c = text.charAt(i);
			// A separator is passed over only where the mask has it. For a text input type, a
			// separator found elsewhere counts as a char and fills a slot.
			if (!isSlot(m) && mask.charAt(m) == c) {
				m++;
				continue;
			}
			boolean empty = (c == EMPTY_SLOT || charRepresentation.indexOf(c) >= 0);
			if (!empty && !canFillSlot(c)) {
				continue;
			}
			// Separators that are missing from the text are skipped, so "123" under "(###)" still
			// fills the first three slots.
			while (m < mask.length() && !isSlot(m)) {
				m++;
			}
			if (m < mask.length()) {
				if (empty) {
					m++;
				} else {
					raw.append(c);
					m++;
				}
			}
		}
		return raw;
	}

	private boolean canFillSlot(char c) {
		// Only the class bits decide this; variations and flags, such as a password variation, are
		// ignored.
		int inputClass = getInputType() & InputType.TYPE_MASK_CLASS;
		if (inputClass == InputType.TYPE_CLASS_NUMBER || inputClass == InputType.TYPE_CLASS_PHONE) {
			return c >= '0' && c <= '9';
		}
		return !Character.isWhitespace(c) && c != EMPTY_SLOT && charRepresentation.indexOf(c) < 0;
	}

	private boolean hasMask() {
		// A null mask, a null representation, or a mask without a representation char all give
		// false.
		return slotCount() > 0;
	}

	private boolean isSlot(int maskPosition) {
		// Any char of the representation marks a slot, so "_*" makes both '_' and '*' slots.
		return charRepresentation.indexOf(mask.charAt(maskPosition)) >= 0;
	}

	private int slotCount() {
		int n = 0;
		if (mask != null && charRepresentation != null) {
			for (int i = 0; i < mask.length(); i++) {
				if (isSlot(i)) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * How many filled slots lie before a text position.
	 */
	private int filledSlotsBefore(int position) {
		// The count is capped at the length of rawText, because slots after the last filled one
		// hold '_'. With mask "##-##" and raw "12", position 4 passes three slots but gives 2.
		int n = 0;
		for (int i = 0; i < position && i < mask.length(); i++) {
			if (isSlot(i)) {
				n++;
			}
		}
		return Math.min(n, rawText.length());
	}

	private class MaskWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (!editing) {
				// Replacing an empty text also counts as whole, because start and count are both
				// 0. So typing into an empty field goes through extract.
				wholeText = (start == 0 && count == s.length());
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (editing || !hasMask()) {
				return;
			}
			if (wholeText) {
				rawText = extract(s);
				return;
			}
			// The old text is the mask form of rawText, so its positions are mask positions.
			int from = filledSlotsBefore(start);
			int to = filledSlotsBefore(start + before);
			// Backspace over a separator clears the slot before it. With mask "##-##", text
			// "12-3_" and raw "123", deleting the '-' at position 2 gives from = to = 2. from then
			// drops to 1, so '2' is removed, raw becomes "13", and the field shows "13-__".
			if (before > 0 && count == 0 && from == to && from > 0) {
				from--;
			}
			// The filled slots the old range covered are removed, and the new slot chars go in at
			// the same slot index, so later chars shift over.
			rawText.delete(from, to);
			StringBuilder typed = new StringBuilder();
			for (int i = start; i < start + count; i++) {
				// Only the inserted range is scanned, and chars that cannot fill a slot, such as
				// typed or pasted separators, are dropped.
				if (canFillSlot(s.charAt(i))) {
					typed.append(s.charAt(i));
				}
			}
			rawText.insert(from, typed);
			// When the mask is full, the overflow comes off the end. With mask "##" and raw "12",
			// typing '9' at position 0 gives "912", which is cut to "91".
			if (rawText.length() > slotCount()) {
				rawText.setLength(slotCount());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (editing || !hasMask()) {
				return;
			}
			// Every outside change is redrawn through the mask, which also puts the cursor back
			// after the last filled slot.
			show(s);
		}
	}
}

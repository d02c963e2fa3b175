/*
 * Tests MaskedEditText on a phone mask whose '_' slots take characters, with text either set whole
 * or typed one character at a time. They also check the raw text, which keeps only what went into
 * slots.
 */
package ua.com.vellario.payland.ui.maskedEditText;

import static org.junit.Assert.assertEquals;

import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaskedEditTextTest {
    private static MaskedEditText phone() {
        MaskedEditText e = new MaskedEditText(RuntimeEnvironment.getApplication(), InputType.TYPE_CLASS_PHONE);
        e.setCharRepresentation("_*");
        e.setMask("(___)___-__-__");
        return e;
    }

    @Test
    public void setTextFillsSlotsInOrderAndShowsTheRest() {
        MaskedEditText e = phone();
        assertEquals("(___)___-__-__", e.getText().toString());
        // A leading '(' that matches the mask's own literal is not taken as input. Only 993 fills
        // slots, and the unfilled slots keep showing '_'.
        e.setText("(993");
        assertEquals("(993)___-__-__", e.getText().toString());
        assertEquals("993", e.getRawText());
        e.setText("0501234567");
        assertEquals("(050)123-45-67", e.getText().toString());
        e.setText("(050)123-45-67");
        assertEquals("(050)123-45-67", e.getText().toString());
        assertEquals("0501234567", e.getRawText());
    }

    @Test
    public void typingFillsTheNextSlotAndBackspaceClearsTheLast() {
        MaskedEditText e = phone();
        for (char c : "0501".toCharArray()) {
            // Each character goes in at the cursor, so the fourth digit lands after ')' only if
            // the cursor moves past the literal.
            e.getText().insert(e.getSelectionStart(), String.valueOf(c));
        }
        assertEquals("(050)1__-__-__", e.getText().toString());
        int end = e.getSelectionStart();
        // Removes the character before the cursor, as a backspace does, and the slot shows '_'
        // again.
        e.getText().delete(end - 1, end);
        assertEquals("(050)___-__-__", e.getText().toString());
        assertEquals("050", e.getRawText());
    }

    @Test
    public void representationSetAfterTheMaskMarksItsSlots() {
        MaskedEditText e = new MaskedEditText(RuntimeEnvironment.getApplication());
        e.setMask("**-******");
        e.setCharRepresentation("_*");
        // The '*' slots take letters here, and the '-' literal is placed after the first two
        // characters.
        e.setText("AB123456");
        assertEquals("AB-123456", e.getText().toString());
        assertEquals("AB123456", e.getRawText());
    }
}

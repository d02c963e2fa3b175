/*
 * Static helpers: a CRC-16 checksum, first-letter capitalization, a blank-string test, and
 * formatting of amounts held in hundredths.
 */
package ua.com.vellario.payland;

import java.util.Locale;

public class Tools {
	
    private static final int CRC16_INIT = 0x0000;
    /**
     * 0xA001 is the bit-reversed 0x8005; with init 0 and low-bit-first shifting this gives the
     * CRC-16/ARC variant.
     */
    private static final int CRC16_POLYNOM = 0xA001;	
    
    public static int crc16_calc(byte []buf) {
    	int _crc = CRC16_INIT;
    	// An empty buffer returns the initial value 0; a null buffer throws NullPointerException.
    	for(int i = 0; i < buf.length; ++i)
    		_crc = crc16_update(_crc, buf[i]);
    	return _crc;
    }
    
    
    /**
     * Null or empty input gives ""; otherwise only the first character is upper-cased and the rest
     * is kept as is.
     */
    public static String conditionalCapitalize(String s) {
        if(s == null || s.length() == 0)
            return "";
        
        char first = s.charAt(0);
        if(!Character.isUpperCase(first)) {
            s = Character.toUpperCase(first) + s.substring(1);
        }
        return s;
    }    
    
    private static int crc16_update(int crc, byte data) {
    	// The & 0xFF stops a negative byte from sign-extending into the high bits of the CRC.
    	int value = crc ^ (data & 0xFF);
    	for(int bit = 0; bit < 8; ++bit)
    		if((value & 1) != 0)
    			value = (value >> 1) ^ CRC16_POLYNOM;
    		else
    			value >>= 1;
    	return value;
    }

	public static boolean isEmpty(String val) {
		return ((val == null) || (val.trim().length() == 0));
	}

	public static String amountToString(long val) {
		// Example: 12345 becomes "123.45" and 700 becomes "7.00". For -12345 the division keeps
		// the sign and abs keeps the cents positive, giving "-123.45".
		return String.format(Locale.getDefault(), "%d.%02d", val / 100L, (int) (Math.abs(val) % 100L));
	}
}

/*
 * Static helpers for URL and percent encoding, quoting and escaping, attribute extraction, number
 * formatting and MD5 hashing. They keep no state. decode and decodePayload both run percentDecode,
 * which reverses the %xx and %uxxxx escapes written by escapeNonAlphanumeric.
 */
package com.cylara.mobiaudit.files;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	public static String urlEncode(String s) {
		if (s == null) return null;
		try {
			// URLEncoder does form encoding, turning spaces into '+'; a literal '+' is already %2B
			// by then, so only spaces change: "a b+c" becomes "a%20b%2Bc".
			return URLEncoder.encode(s, "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean isEqual(String a, String b) {
		// Two nulls count as equal, and null against a non-null does not.
		return (b != null) ?  b.equals(a) : a == null;
	}
	
	public static String escapeString(String s) {
		if (s == null) return null;
		return s
			.replace("\\", "\\\\")  // escape \
			.replace("\"", "\\\"")  // escape "
			.replace("\n", "\\n")	// escape newline
			.replace("\r", "\\r")	// escape carriage return
			.replace("\t", "\\t");	// escape horizontal tab
	}
	
	// Returns the value of the first attribute="..." occurrence, or null if there is none.
	public static String extractAttribute(String xml, String attribute) {
	    // The attribute name is used as a regex pattern, and the lazy group stops at the first
	    // closing quote, so the value returned never contains a double quote.
	    Matcher m = Pattern.compile(attribute + "=\"(.*?)\"").matcher(xml);
	    if (m.find()) {
	        return m.group(1);
	    }
        return null;
	}
	
    public static String identity(String value) {
        return value;
    }
    
    // Whole numbers without decimals, others truncated to two decimals; unparsable input is returned as is.
    public static String formatDecimal(String value) {
        // Null or non-numeric text makes parseDouble throw; the catch then returns the input
        // unchanged, so null gives null.
        try {
            double a = Double.parseDouble(value);
            
            // Whole values such as 3.0 or -2.0 print as "3" and "-2", with no grouping.
            if (a % 1 == 0) {
                return String.format("%.0f", a);    
            }
            
            // Other values get exactly two decimals, cut toward zero, with the default locale's
            // separators: 1234.567 gives "1,234.56" in a US locale and 0.5 gives "0.50".
            NumberFormat formatter = DecimalFormat.getInstance();
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
            formatter.setRoundingMode(RoundingMode.DOWN);
            
            return formatter.format(a);
            
        } catch (Exception e) {
            // do nothing
        }
        return value;
    }    
	
	/**
	 * Escape all non-alphanumeric characters by URI escaping (%xx, or %uxxxx above 0xFF).
	 */
	public static String escapeNonAlphanumeric(String string) {
	    StringBuffer sb = new StringBuffer();
	    sb.ensureCapacity(string.length());
	    for (int i = 0; i < string.length(); i++) {
	        char c = string.charAt(i);
	        // Characters that are Unicode digits or cased letters are kept, so 'é' stays; letters
	        // without case, such as CJK ideographs, are escaped. A null string throws.
	        if (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c)) {
	            sb.append(c);
	        } else {
	            // Space becomes %20, and tab becomes %09 because of the zero pad; the hex digits
	            // are lowercase.
	            if (c < 256) {
                    sb.append('%');
	                if (c < 0x10) {
	                    sb.append('0');
	                }
	                sb.append(Integer.toString(c, 0x10));
	            } else {
	                // A char is one UTF-16 unit, so '€' gives %u20ac and a supplementary character
	                // becomes two %u escapes, one per surrogate.
	                sb.append("%u");
	                sb.append(String.format(Locale.US, "%04x", (int) c));
	            }
	        }
	    }
	    return sb.toString();
	}

	/**
	 * Decode all percent-escapes (%xx and %uxxxx).
	 */
	public static String percentDecode(final String s) {
	    // Null and empty input both give an empty string.
	    if (s == null || s.equals("")) return "";
	    StringBuffer sb = new StringBuffer();
	    sb.ensureCapacity(s.length());
	    int pos = 0;
	    while (pos < s.length()) {
	        // Each pass either decodes the escape at pos, copies the text up to the next '%', or
	        // copies the tail when no '%' is left, so pos only moves forward.
	        int nextPos = s.indexOf('%', pos);
	        if (nextPos == pos) {
	            int offset = nextPos + 1;
	            int limit = offset + 2; // 2 hexadecimal digits in a regular %xx sequence (i.e., s[pos+1] != 'u')
	            // Trace of "a%20b%u20ac": "a" is copied, "20" becomes a space, "b" is copied, and
	            // after the 'u' "20ac" becomes '€'. A '%' too near the end throws
	            // StringIndexOutOfBoundsException, and bad hex throws NumberFormatException.
	            if (s.charAt(nextPos + 1) == 'u') {
	                // 4 hexadecimal digits after %u
	                offset++;
	                limit = offset + 4;
	            }
	            sb.append((char) Integer.parseInt(s.substring(offset, limit), 0x10));
	            nextPos = limit;
	        } else if (nextPos == -1) {
	            sb.append(s.substring(pos));
	            nextPos = s.length();
	        } else {
	            sb.append(s.substring(pos, nextPos));
	        }
	        pos = nextPos;
	    }
	    return sb.toString();
	}
	
    // MD5 digest as hex; bytes below 0x10 are written with a single digit.
    public static String md5Hex(final String message)  {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text hashes to whatever
            // that charset encodes; a null message throws.
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            // Masking with 0xFF reads the byte as unsigned, so -1 becomes "ff"; single-digit bytes
            // make the length vary from 16 to 32 characters.
            for (int i=0; i < digest.length; i++)
                hexString.append(Integer.toHexString(0xFF & digest[i]));
            return hexString.toString();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

	/**
	 * Percent-decoding only; HTML entities are left as they are.
	 */
	public static String decode(String encodedPayload) {
	    return percentDecode(encodedPayload);
	}
	
	public static String noOp(String encodedPayload) {
	    return encodedPayload;
	}

	/**
	 * Percent escapes go first, so "%26amp;" becomes "&amp;" and then "&". Null input yields an
	 * empty string.
	 */
	public static String decodePayload(String encodedPayload) {
        // percent-decode first, then hand the result to the library decoder
        return org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(percentDecode(encodedPayload));
	}
    
    public static String quote(String value) {
        return "\"" + value + "\"";
    }

    /**
     * quote(null) gives the quoted text "null", while this returns the bare word null.
     */
    public static String quoteOrNull(String value) {
        return (value == null) ? "null" : "\"" + value + "\"";
    }	
}

/*
 * Tests Utils helpers: encryption to Base64 AES text and back, MD5 hex, normalization of Ugandan
 * Airtel and MTN numbers, price grouping and string truncation.
 */
package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Robolectric only for android.util.Log, which Utils logs to while libGDX is not running. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void encryptedTextIsBase64CipherTextThatDecryptsBack() {
        String stat = Utils.getEncrypted("1234", 0);
        assertEquals("1234", Utils.getDecrypted(stat));
        byte[] cipher = Base64.getDecoder().decode(stat);
        // Cipher text is a whole number of 16-byte AES blocks.
        assertEquals("whole AES blocks", 0, cipher.length % 16);
        // ISO-8859-1 maps each byte to one char, so this checks that the plain text does not
        // appear in the raw bytes.
        assertFalse(new String(cipher, StandardCharsets.ISO_8859_1).contains("1234"));
        String payload = "{\"nickname\":\"alice\",\"points\":1000}";
        assertEquals(payload, Utils.getDecrypted(Utils.getEncrypted(payload, 0L)));
        // The second argument changes the cipher text, yet both forms decrypt to the same text.
        assertNotEquals(Utils.getEncrypted("1234", 1), stat);
        assertEquals("1234", Utils.getDecrypted(Utils.getEncrypted("1234", 1)));
        // Text that is not cipher text decrypts to an empty string and does not throw.
        assertEquals("not cipher text", "", Utils.getDecrypted("1234"));
    }

    @Test
    public void md5IsLowercaseHex() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
    }

    @Test
    public void phoneNumbersOfAirtelAndMtnAreNormalizedOthersGiveEmpty() {
        // A leading 0 becomes 256; spaces, "+" and "-" are dropped.
        assertEquals("256772123456", Utils.validatePhoneNumber("0772123456"));
        assertEquals("256701234567", Utils.validatePhoneNumber("+256 701 234-567"));
        assertEquals("256391234567", Utils.validatePhoneNumber("256391234567"));
        assertEquals("256201234567", Utils.validatePhoneNumber("0201234567"));
        // 071 numbers, lengths other than ten local digits, letters, empty input and null all give
        // an empty string.
        assertEquals("not Airtel or MTN", "", Utils.validatePhoneNumber("0712345678"));
        assertEquals("too short", "", Utils.validatePhoneNumber("077212345"));
        assertEquals("too long", "", Utils.validatePhoneNumber("07721234567"));
        assertEquals("", Utils.validatePhoneNumber("07721234ab"));
        assertEquals("", Utils.validatePhoneNumber(""));
        assertEquals("", Utils.validatePhoneNumber(null));
    }

    @Test
    public void pricesAreGroupedByThousandsAndLongNamesCut() {
        assertEquals("999", Utils.getFormattedPrice(999));
        assertEquals("1,000", Utils.getFormattedPrice(1000));
        assertEquals("1,234,567", Utils.getFormattedPrice(1234567));
        // Keeps the first 9 characters and adds the suffix; a string of exactly 9 characters is
        // returned unchanged.
        assertEquals("Nickname1...", Utils.truncateString("Nickname1234", 9, "..."));
        assertEquals("Nickname1", Utils.truncateString("Nickname1", 9, "..."));
    }
}

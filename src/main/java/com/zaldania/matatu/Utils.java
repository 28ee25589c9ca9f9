package com.zaldania.matatu;

import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

public final class Utils {
    private static final String TAG = "Matatu";
    private static final String PREFERENCES_NAME = "matatu";
    /**
     * AES-256 key (32 bytes) for stored stats and server messages.
     */
    private static final byte[] KEY = "matatu.zaldania.cards.key.v1.256".getBytes(StandardCharsets.UTF_8);

    private Utils() {
    }

    /**
     * Falls back to android.util.Log while libGDX is not running, e.g. in MessagingService.
     */
    public static void log(String message) {
        if (Gdx.app != null) {
            Gdx.app.log(TAG, message);
        } else {
            Log.d(TAG, message);
        }
    }

    public static void loge(String message) {
        if (Gdx.app != null) {
            Gdx.app.error(TAG, message);
        } else {
            Log.e(TAG, message);
        }
    }

    /**
     * The one preferences file shared by AndroidLauncher and the game.
     */
    public static Preferences getPreferences() {
        return Gdx.app.getPreferences(PREFERENCES_NAME);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of text.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            loge("md5() -> " + e.getMessage());
            return "";
        }
    }

    /**
     * Encrypts "salt:text" and returns it as Base64, so the same text with another salt gives
     * another cipher text. getDecrypted drops the salt again. Gives "" on failure.
     */
    public static String getEncrypted(String text, long salt) {
        try {
            byte[] data = (salt + ":" + text).getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(AES256Cipher.encrypt(KEY, data));
        } catch (GeneralSecurityException e) {
            loge("getEncrypted() -> " + e.getMessage());
            return "";
        }
    }

    /**
     * Reverses getEncrypted. Gives "" for text that does not decrypt.
     */
    public static String getDecrypted(String text) {
        try {
            String data = new String(AES256Cipher.decrypt(KEY, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
            return data.substring(data.indexOf(':') + 1);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            loge("getDecrypted() -> " + e.getMessage());
            return "";
        }
    }

    public static boolean isEmptyString(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Card width scaled for screens whose aspect ratio is not 0.6 (see Matatu.create).
     */
    public static float getCalculatedCardWidth() {
        return Card.CARD_WIDTH * Matatu.instance.scaleX;
    }

    /**
     * Cuts text to max characters and appends suffix when it is longer than max.
     */
    public static String truncateString(String text, int max, String suffix) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, max) + suffix;
    }

    /**
     * Thousands grouped with commas: 1000 gives "1,000".
     */
    public static String getFormattedPrice(int amount) {
        return String.format(Locale.US, "%,d", amount);
    }

    /**
     * Accepts an Airtel (070, 074, 075, 020) or MTN (076, 077, 078, 039, 031) Uganda number written
     * as 07XXXXXXXX, 2567XXXXXXXX or +2567XXXXXXXX, with or without spaces and dashes. Gives the
     * number as 256XXXXXXXXX, or "" when it is not valid.
     */
    public static String validatePhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        String digits = phone.replaceAll("[\\s-]", "");
        if (!digits.matches("(\\+?256|0)(70|74|75|20|76|77|78|39|31)\\d{7}")) {
            return "";
        }
        return "256" + digits.substring(digits.length() - 9);
    }
}

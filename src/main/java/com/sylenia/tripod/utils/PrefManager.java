package com.sylenia.tripod.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.sylenia.tripod.log.BLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * This class stores the key/value under BACKBONE_PRIVATE_PREF_FILE and saves as Primitive data(not encrypted). <br><br>
 * <p/>
 * NOTE: For encrypted preference use {@link com.sylenia.tripod.utils.PrefManager#safeSaveString}
 * and {@link com.sylenia.tripod.utils.PrefManager#getSafeString}
 */
public class PrefManager {
    private static final String TAG = PrefManager.class.getSimpleName();

    /**
     * This stores the Key and String value as Primitive data(not encrypted) .
     * <p/>
     * <li/> &nbsp;&nbsp;NOTE - For encrypted preference use {@link com.sylenia.tripod.utils.PrefManager#safeSaveString}
     *
     * @param mcontext Context
     * @param key      :key
     * @param value    :value
     */
    public static void saveString(Context mcontext, String key, String value) {
        final SharedPreferences.Editor editor = mcontext.getSharedPreferences("BACKBONE_PRIVATE_PREF_FILE", 0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * This stores the Key and Integer value as Primitive data(not encrypted) .
     * <p/>
     * <li/> &nbsp;&nbsp;NOTE - For encrypted preference use {@link com.sylenia.tripod.utils.PrefManager#safeSaveString}
     *
     * @param mcontext Context
     * @param key      :key
     * @param value    :value
     */
    public static void saveInt(Context mcontext, String key, int value) {
        final SharedPreferences.Editor editor = mcontext.getSharedPreferences("BACKBONE_PRIVATE_PREF_FILE", 0).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * This stores the Key and Boolean value as Primitive data(not encrypted) .
     * <p/>
     * <li/> &nbsp;&nbsp;NOTE - For encrypted preference use {@link com.sylenia.tripod.utils.PrefManager#safeSaveString}
     *
     * @param mcontext Context
     * @param key      :key
     * @param value    :value
     */
    public static void saveBool(Context mcontext, String key, boolean value) {
        final SharedPreferences.Editor editor = mcontext.getSharedPreferences("BACKBONE_PRIVATE_PREF_FILE", 0).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * This Returns the value: <code>STRING</code> from SharedPreference
     *
     * @param mcontext  Context
     * @param key       :key
     * @param dfltValue :value
     * @return the stored value, or dfltValue if none
     */
    public static String getString(Context mcontext, String key, String dfltValue) {
        final SharedPreferences preferences = mcontext.getSharedPreferences("BACKBONE_PRIVATE_PREF_FILE", 0);
        return preferences.getString(key, dfltValue);
    }

    /**
     * This Returns the value: <code>INT</code> from SharedPreference
     *
     * @param mcontext  Context
     * @param key       :key
     * @param dfltValue :value
     * @return the stored value, or dfltValue if none
     */
    public static int getInt(Context mcontext, String key, int dfltValue) {
        final SharedPreferences preferences = mcontext.getSharedPreferences("BACKBONE_PRIVATE_PREF_FILE", 0);
        return preferences.getInt(key, dfltValue);
    }

    /**
     * This Returns the value: <code>BOOLEAN</code> from SharedPreference
     *
     * @param mcontext  Context
     * @param key       :key
     * @param dfltValue :value
     * @return the stored value, or dfltValue if none
     */
    public static boolean getBool(Context mcontext, String key, boolean dfltValue) {
        final SharedPreferences preferences = mcontext.getSharedPreferences("BACKBONE_PRIVATE_PREF_FILE", 0);
        return preferences.getBoolean(key, dfltValue);
    }

    /**
     * This stores the Key and Encypted string Value in Shared Preference .
     * <p/>
     * <li/> &nbsp;Saved in BACKBONE_PRIVATE_PREF_FILE <br>
     * <li/> &nbsp;Key - Plain String <br>
     * <li/> &nbsp;Value - Encrypted String<br>
     * <li/> &nbsp;<br><br> NOTE - Use {@link com.sylenia.tripod.utils.PrefManager#saveString} 
     * to save as Primitive data( Not encrypted )
     *
     * @param mcontext Context
     * @param key      Key
     * @param value    Value
     */
    public static void safeSaveString(Context mcontext, String key, String value) {
        final SharedPreferences.Editor editor = mcontext.getSharedPreferences("BACKBONE_PRIVATE_PREF_FILE", 0).edit();
        editor.putString(key, encrypt(value, mcontext));
        editor.commit();
    }
    /**
     * This Returns the value: <code>DECRYPTED STRING</code> of  the key
     * from SharedPreference if the value was saved using #safeSaveString
     *
     * @param mcontext   Context
     * @param key        :key
     * @param defaultVal :value
     * @return the decrypted stored value, or defaultVal if none
     */
    public static String getSafeString(Context mcontext, String key, String defaultVal) {
        final SharedPreferences preferences = mcontext.getSharedPreferences("BACKBONE_PRIVATE_PREF_FILE", 0);
        final String stored = preferences.getString(key, null);
        return stored != null ? decrypt(stored, mcontext) : defaultVal;
    }

    /**
     * Encrypt a string with the key stored under B_KEY
     *
     * @param text    Text
     * @param context Context
     * @return Encrypted string
     */
    private static String encrypt(String text, Context context) {
        try {
            DESKeySpec keySpec = new DESKeySpec(PrefManager.getString(context, "B_KEY", "BackBone").getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] cleartext = text.getBytes("UTF8");      // message to encrypt

            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.ENCRYPT_MODE, key);
            String encrypted = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);
            text = encrypted;
        } catch (InvalidKeyException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (InvalidKeySpecException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (BadPaddingException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (NoSuchPaddingException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (IllegalBlockSizeException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        }
        return text;
    }

    /**
     * Decrypts a string with the key stored under B_KEY
     *
     * @param encryptedText String to be decrypt
     * @param context Context
     * @return Decrypted string
     */
    private static String decrypt(String encryptedText, Context context) {
        try {
            DESKeySpec keySpec = new DESKeySpec(PrefManager.getString(context, "B_KEY", "BackBone").getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] encrypedPwdBytes = Base64.decode(encryptedText, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plainTextPwdBytes = cipher.doFinal(encrypedPwdBytes);
            String decrypted = new String(plainTextPwdBytes);
            Log.d(TAG, "Decrypted: " + encryptedText);
            return decrypted;
        } catch (InvalidKeyException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (InvalidKeySpecException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (BadPaddingException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (NoSuchPaddingException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        } catch (IllegalBlockSizeException e) {
            BLog.e(TAG, ""+e.getLocalizedMessage());
        }
        return encryptedText;
    }
}

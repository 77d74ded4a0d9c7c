package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zalberio.utils.Base64DecoderException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/**
 * The encrypted preference store: a SharedPreferences file whose keys and values are XORed with
 * a per-app key and Base64-encoded (the format StringUtils.xorWithKey decodes). Values are
 * strings. While batchMode is on, removals made through App.removeEncryptedPref go to
 * batchEditor, applied by App.commitEncryptedPrefs.
 */
public final class EncryptedPrefs {
    public final SharedPreferences preferences;
    public final char[] key;
    // Keys are encoded too; values always are
    public final boolean encrypted = true;
    public final Object lock = new Object();
    public boolean batchMode;
    public SharedPreferences.Editor batchEditor;

    public EncryptedPrefs(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        key = (context.getPackageName() + "|" + name).toCharArray();
    }

    public String encodeKey(String plainKey) {
        return encrypted ? encode(plainKey) : plainKey;
    }

    // Stores value under key; a null value removes the key
    public void write(String plainKey, String value) {
        synchronized (lock) {
            SharedPreferences.Editor editor = preferences.edit();
            if (value == null) {
                editor.remove(encodeKey(plainKey));
            } else {
                editor.putString(encodeKey(plainKey), encode(value));
            }
            editor.apply();
        }
    }

    // The stored value, or null when there is none
    public String read(String plainKey) throws Base64DecoderException {
        String stored;
        synchronized (lock) {
            stored = preferences.getString(encodeKey(plainKey), null);
        }
        return stored == null ? null : decode(stored);
    }

    /**
     * Removes every entry whose key matches keyPattern, except those whose key matches
     * exceptPattern (when not null). Returns the removed keys joined by commas, or null when
     * nothing was removed.
     */
    public String removeMatching(String keyPattern, String exceptPattern) throws Base64DecoderException {
        ArrayList<String> removed = new ArrayList<>();
        synchronized (lock) {
            SharedPreferences.Editor editor = preferences.edit();
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                String plainKey = encrypted ? decode(entry.getKey()) : entry.getKey();
                if (plainKey.matches(keyPattern) && (exceptPattern == null || !plainKey.matches(exceptPattern))) {
                    editor.remove(entry.getKey());
                    removed.add(plainKey);
                }
            }
            editor.apply();
        }
        return removed.isEmpty() ? null : String.join(",", removed);
    }

    public String encode(String text) {
        char[] chars = text.toCharArray();
        char[] out = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            out[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return Base64.encodeToString(new String(out).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String decode(String text) throws Base64DecoderException {
        byte[] bytes;
        try {
            bytes = Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Bad Base64 in encrypted preferences", e);
        }
        char[] chars = new String(bytes, StandardCharsets.UTF_8).toCharArray();
        char[] out = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            out[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(out);
    }
}

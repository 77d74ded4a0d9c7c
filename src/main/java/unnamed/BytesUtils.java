package unnamed;

import android.util.Base64;

import com.zalberio.utils.Base64DecoderException;

// Base64 helpers: plain Base64 without line breaks (scrambled values, image uploads) and the
// URL-safe form used by the parts of a JWT.
public final class BytesUtils {

    private BytesUtils() {
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    // Base64 text of an upload body (same form as encode)
    public static String toBase64(byte[] bytes) {
        return encode(bytes);
    }

    // Decodes URL-safe Base64 (padding optional), e.g. the payload part of an id token
    public static byte[] decodeBase64(String text) throws Base64DecoderException {
        try {
            return Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Bad Base64 text", e);
        }
    }
}

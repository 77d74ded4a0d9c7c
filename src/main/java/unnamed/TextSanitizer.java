package unnamed;

import java.text.Normalizer;

// Cleans the user's own text of a custom drill (custom name, custom description) before it is
// stored and when it is read back: Unicode NFC form, no control characters except line breaks,
// no surrounding blanks.
public final class TextSanitizer {
    public static final TextSanitizer INSTANCE = new TextSanitizer();

    private TextSanitizer() {
    }

    public String sanitize(String text) {
        if (text == null) {
            return null;
        }
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFC);
        StringBuilder sb = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c == '\n' || !Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }
}

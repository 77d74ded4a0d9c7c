/*
 * Reports whether a code point lies in the UTF-16 surrogate range, U+D800 through U+DFFF.
 */
package unnamed;

import java.io.StringWriter;

public final class SurrogateEscaper extends CodePointHandler {
    @Override
    public final boolean isSurrogateRange(int cp, StringWriter sw) {
        return (cp >= Character.MIN_SURROGATE && cp <= Character.MAX_SURROGATE);
    }
}

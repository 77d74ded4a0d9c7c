/*
 * Pairs a key with an optional scope and stores an empty scope as null, so "" and null scopes
 * compare equal. When serialized, it writes a SerializationProxy with the scope and key in place
 * of itself.
 */
package unnamed;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ScopedKey implements Serializable {
    public final String key;
    public final String scope;

    public ScopedKey(String scope, String key) {
        this.key = key;
        this.scope = android.text.TextUtils.isEmpty(scope) ? null : scope;
    }

    private final Object writeReplace() throws ObjectStreamException {
        return new SerializationProxy(this.scope, this.key);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ScopedKey) {
            ScopedKey other = (ScopedKey) obj;
            String otherScope = other.scope;
            String ownScope = this.scope;
            if ((otherScope == null ? ownScope == null : otherScope.equals(ownScope)) && other.key.equals(this.key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        String str = this.scope;
        // XOR of the scope hash, 0 when null, with the key hash. It uses the same two fields as
        // equals, so equal keys hash alike.
        return (str != null ? str.hashCode() : 0) ^ this.key.hashCode();
    }
}

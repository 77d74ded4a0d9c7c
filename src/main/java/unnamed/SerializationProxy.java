/*
 * Serializable carrier of two strings. On deserialization, readResolve replaces it with a new
 * ScopedKey(name, value), so readers get a ScopedKey instead.
 */
package unnamed;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class SerializationProxy implements Serializable {

    public final String name;
    public final String value;

    public SerializationProxy(String name, String value) {
        this.name = name;
        this.value = value;
    }

    private final Object readResolve() throws ObjectStreamException {
        return new ScopedKey(this.name, this.value);
    }
}

/*
 * Writes single field values in a tagged binary form and manages a message's field map, which can
 * be frozen once. writeField first writes the tag using the field type's wire type. It then
 * encodes the boxed value according to the type's ordinal, and wraps groups between start and end
 * tags instead. makeImmutable freezes nested message values through the schema registry, then
 * swaps the map's overflow and auxiliary maps for read-only ones. Equality and hashing depend only
 * on the field map.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public final class ExtendableMessage {
    public final FieldMap fields;
    /**
     * Set only at the end of makeImmutable; any later call sees it and returns at once.
     */
    public boolean immutable;

    public static final int ZERO = 0;

    static {
        new ExtendableMessage(0);
    }

    /**
     * Builds an empty message that is already frozen; the second makeImmutable call returns
     * immediately because the first one set the flag.
     */
    public ExtendableMessage(int marker) {
        this.fields = FieldMap.create();
        this.makeImmutable();
        this.makeImmutable();
    }

    public ExtendableMessage() {
        this.fields = FieldMap.create();
    }

    /**
     * The value is cast to the boxed type that fieldType expects, so a mismatch such as an Integer
     * for a Long field type throws ClassCastException.
     */
    public static void writeField(FieldWriter writer, FieldType fieldType, int tag, Object value) {
        if (fieldType != FieldType.GROUP) {
            writer.writeTag(tag, fieldType.wireType);
            // Ordinals not listed reach default, which writes nothing after the tag.
            switch (fieldType.ordinal()) {
                case 0:
                    // Raw bits keep NaN bit patterns unchanged rather than collapsing them to one
                    // canonical NaN.
                    writer.writeFixed64(Double.doubleToRawLongBits((Double) value));
                    return;
                case 1:
                    writer.writeFixed32(Float.floatToRawIntBits((Float) value));
                    return;
                case 2:
                    writer.writeVarint64((Long) value);
                    return;
                case 3:
                    writer.writeVarint64((Long) value);
                    return;
                case 4:
                    writer.writeInt32((Integer) value);
                    return;
                case 5:
                    writer.writeFixed64((Long) value);
                    return;
                case 6:
                    writer.writeFixed32((Integer) value);
                    return;
                case 7:
                    // A boolean takes one byte: 1 for true, 0 for false.
                    writer.writeByte((byte) ((Boolean) value ? 1 : 0));
                    return;
                case 8:
                    // Text values may arrive either as ByteData or as a String.
                    if (value instanceof ByteData) {
                        writer.writeBytes((ByteData) value);
                        return;
                    } else {
                        writer.writeString((String) value);
                        return;
                    }
                case 9:
                    ((androidx.datastore.preferences.protobuf.a) value).b(writer);
                    return;
                case 10:
                    androidx.datastore.preferences.protobuf.a message = (androidx.datastore.preferences.protobuf.a) value;
                    androidx.datastore.preferences.protobuf.e sizedMessage = (androidx.datastore.preferences.protobuf.e) message;
                    writer.writeVarint32(sizedMessage.a(null));
                    message.b(writer);
                    return;
                case 11:
                    if (value instanceof ByteData) {
                        writer.writeBytes((ByteData) value);
                        return;
                    } else {
                        // Plain byte arrays are prefixed with their length so a reader knows where
                        // they end; an empty array writes only a zero length.
                        byte[] bytes = (byte[]) value;
                        int length = bytes.length;
                        writer.writeVarint32(length);
                        writer.writeRaw(bytes, 0, length);
                        return;
                    }
                case 12:
                    writer.writeVarint32((Integer) value);
                    return;
                case 13:
                    writer.writeInt32((Integer) value);
                    return;
                case 14:
                    writer.writeFixed32((Integer) value);
                    return;
                case 15:
                    writer.writeFixed64((Long) value);
                    return;
                case 16:
                    int intValue = (Integer) value;
                    // Zigzag mapping turns small negatives into small unsigned numbers: -1 gives
                    // (-1) ^ (-2) = 1, and 1 gives 0 ^ 2 = 2, so negatives avoid the full varint
                    // width.
                    writer.writeVarint32((intValue >> 31) ^ (intValue << 1));
                    return;
                case 17:
                    long longValue = (Long) value;
                    // The same zigzag mapping on 64 bits, with a shift of 63 spreading the sign
                    // bit.
                    writer.writeVarint64((longValue >> 63) ^ (longValue << 1));
                    return;
                default:
                    return;
            }
        } else {
            androidx.datastore.preferences.protobuf.a group = (androidx.datastore.preferences.protobuf.a) value;
            // Groups carry no length prefix; the body sits between a tag of wire type 3 and a
            // closing tag of wire type 4 on the same field number.
            writer.writeTag(tag, 3);
            group.b(writer);
            writer.writeTag(tag, 4);
        }
    }

    public final void makeImmutable() {
        if (this.immutable) {
            return;
        }
        FieldMap fieldMap = this.fields;
        int size = fieldMap.entries.size();
        // Nested message values are frozen first, using the schema looked up for each value's
        // runtime class.
        for (int i = 0; i < size; i++) {
            Map.Entry entry = fieldMap.getEntryAt(i);
            if (entry.getValue() instanceof androidx.datastore.preferences.protobuf.e) {
                androidx.datastore.preferences.protobuf.e message = (androidx.datastore.preferences.protobuf.e) entry.getValue();
                message.getClass();
                SchemaRegistry registry = SchemaRegistry.INSTANCE;
                registry.getClass();
                registry.schemaFor(message.getClass()).makeImmutable(message);
                message.h();
            }
        }
        if (!fieldMap.immutable) {
            if (fieldMap.entries.size() > 0) {
                fieldMap.getEntryAt(0).getKey().getClass();
                Preconditions.fail();
                return;
            }
            Iterator it = fieldMap.getOverflowEntries().iterator();
            if (it.hasNext()) {
                ((Map.Entry) it.next()).getKey().getClass();
                Preconditions.fail();
                return;
            }
        }
        if (!fieldMap.immutable) {
            // An empty map becomes the shared empty map and any other becomes a read-only view, so
            // later puts through these fields throw UnsupportedOperationException.
            fieldMap.overflowMap = fieldMap.overflowMap.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(fieldMap.overflowMap);
            fieldMap.auxiliaryMap = fieldMap.auxiliaryMap.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(fieldMap.auxiliaryMap);
            fieldMap.immutable = true;
        }
        this.immutable = true;
    }

    @Override
    public final Object clone() {
        // The copy starts empty and is returned only when the map has neither regular nor overflow
        // entries.
        ExtendableMessage copy = new ExtendableMessage();
        FieldMap fieldMap = this.fields;
        int size = fieldMap.entries.size();
        if (size > 0) {
            Map.Entry entry = fieldMap.getEntryAt(0);
            if (entry.getKey() == null) {
                entry.getValue();
                throw null;
            }
            Preconditions.fail();
            return null;
        }
        Iterator it = fieldMap.getOverflowEntries().iterator();
        if (!it.hasNext()) {
            return copy;
        }
        Map.Entry entry2 = (Map.Entry) it.next();
        if (entry2.getKey() == null) {
            entry2.getValue();
            throw null;
        }
        Preconditions.fail();
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only the field maps are compared, so the immutable flag plays no part, and this agrees
        // with hashCode.
        if (obj instanceof ExtendableMessage) {
            return this.fields.equals(((ExtendableMessage) obj).fields);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.fields.hashCode();
    }
}

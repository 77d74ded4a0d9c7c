/*
 * Holds a message, an info string and an object array, and decodes flags from the start of info as
 * a variable-length number.
 */
package unnamed;

import androidx.datastore.preferences.protobuf.MessageLite;

public final class FieldInfo {
    public final MessageLite messageInfo;
    public final int flags;
    public final String info;
    public final Object[] objects;

    public FieldInfo(MessageLite messageInfo, String info, Object[] objects) {
        int index = 1;
        this.messageInfo = messageInfo;
        this.info = info;
        this.objects = objects;
        int value = info.charAt(0);
        // Values from '\ud800' on carry 13 bits per char and continue in the next one
        if (value >= '\ud800') {
            value &= 0x1fff;
            int offset = 13;
            char charAt;
            while (true) {
                int i = index + 1;
                charAt = info.charAt(index);
                if (charAt < '\ud800') {
                    break;
                }
                value |= (charAt & 0x1fff) << offset;
                offset += 13;
                index = i;
            }
            value |= charAt << offset;
        }
        this.flags = value;
    }

    public final int getType() {
        // Bit 1 picks 1, otherwise bit 4 picks 3, otherwise the result is 2: flags 5 give 1, flags
        // 4 give 3 and flags 0 give 2.
        return (this.flags & 1) != 0 ? 1
                : (this.flags & 4) == 4 ? 3
                : 2;
    }
}

/*
 * A protobuf-lite style message holding a count, a name, nested ProtoRecord details and three
 * boolean flags. Field presence is tracked as bits in bitField. One default instance is registered
 * with ProtoBase when the class loads. dynamicMethod answers the base class's requests for
 * initialization state, schema info, a new instance, a builder or that default.
 */
package unnamed;

public final class ProtoSettings extends ProtoBase {
    private static final ProtoSettings DEFAULT_INSTANCE = new ProtoSettings();
    private int bitField;
    private int count;
    private ProtoRecord details;
    private boolean enabled;
    private boolean hidden;
    private String name = "";
    private boolean selected;

    static {
        ProtoBase.registerDefaultInstance(ProtoSettings.class, DEFAULT_INSTANCE);
    }

    public final boolean hasCount() {
        // Bit 1 marks count as set; a count of 0 alone does not tell set from unset.
        return (bitField & 1) != 0;
    }

    public final int getCount() {
        return count;
    }

    public final String getName() {
        return name;
    }

    public final ProtoRecord getDetails() {
        ProtoRecord detailsProto = this.details;
        // Never returns null: an unset details field yields the shared ProtoRecord default.
        return detailsProto == null ? ProtoRecord.getDefaultInstance() : detailsProto;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final boolean hasLimit() {
        return (bitField & 32) != 0;
    }

    public final boolean isSelected() {
        return selected;
    }

    public static SettingsBuilder newBuilder() {
        return (SettingsBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int kind) {
        // kind is shifted to zero-based. A value with no case, such as 2, reaches the default
        // branch and throws a NullPointerException.
        switch (kind - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new FieldInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", "", ""});
            case 3:
                return new ProtoSettings();
            case 4:
                return new SettingsBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }

    public final void setName(String name) {
        // Bit 2 records that the name has been set.
        bitField |= 2;
        this.name = name;
    }
}

package unnamed;

public abstract class ThemeAttrs {
    public static final int[] attributeIds = {2130970172};
}

/*
 * Supplies the int given at construction as the preferences resource id.
 */
package unnamed;

public final class IntConstant extends BasePreferenceFragment {
    public final int value;

    public IntConstant(int value) {
        this.value = value;
    }

    @Override
    public final int getPreferencesResId() {
        return this.value;
    }
}

/*
 * Editable factory that builds emoji2 SpannableBuilder instances once the static spannableClass is
 * set, and otherwise falls back to the platform's default Editable.
 */
package unnamed;

import android.text.Editable;

import androidx.emoji2.text.SpannableBuilder;

public final class EditableFactory extends Editable.Factory {
    public static volatile EditableFactory instance = null;
    public static final Object lock = new Object();
    public static Class spannableClass = null;

    @Override // android.text.Editable.Factory
    public final Editable newEditable(CharSequence charSequence) {
        Class cls = spannableClass;
        if (cls != null) {
            return SpannableBuilder.create(cls, charSequence);
        }
        return super.newEditable(charSequence);
    }
}

/*
 * A task that acts on a view held only through a WeakReference, so pending work does not keep the
 * view alive. The constructor fixes mode: 0 for an EditText, 1 for a SwitchCompat. execute updates
 * an EditText through EditTextUpdater with argument 1, or calls c() on a SwitchCompat that is
 * still reachable. run acts only in mode 1.
 */
package unnamed;

import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ToggleTask extends ToggleBase {
    public final int mode;
    public final WeakReference target;

    public ToggleTask(EditText editText) {
        this.mode = 0;
        this.target = new WeakReference(editText);
    }

    @Override
    public void run() {
        SwitchCompat switchCompat;
        switch (mode) {
            case 1:
                switchCompat = (SwitchCompat) target.get();
                // A cleared reference means the switch is gone, and nothing is done.
                if (switchCompat != null) {
                    switchCompat.c();
                    return;
                }
                break;
        }
    }

    @Override
    public final void execute() {
        int mode = this.mode;
        Reference target = this.target;
        switch (mode) {
            case 0:
                EditTextUpdater.update(((EditText) target.get()), 1);
                break;
            default:
                SwitchCompat switchCompat = (SwitchCompat) target.get();
                // If the switch has been collected, the task does nothing.
                if (switchCompat != null) {
                    switchCompat.c();
                    break;
                }
                break;
        }
    }

    public ToggleTask(SwitchCompat switchCompat) {
        this.mode = 1;
        this.target = new WeakReference(switchCompat);
    }
}

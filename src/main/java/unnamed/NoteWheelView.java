package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.musictheory.Note;
import com.zalberio.musictheory.NoteNames;

// Wheel with one button per note plus accidental buttons. The text size of
// the note buttons depends on the note naming style.
public final class NoteWheelView extends BaseWheelView {

    public int noteNameStyle;
    public int wheelTextSize;

    public NoteWheelView(Context context) {
        super(context);
    }

    // Scales the text size down when note names are longer than three characters.
    private int getWheelButtonTextSize() {
        int maxLen = NoteNames.getMaximumLength(this.noteNameStyle, false, false);
        float scaleFactor = 1.0f;
        // Longer names shrink the text proportionally. For example, maxLen 5 gives factor 0.6, so
        // size 40 becomes 24; the int cast truncates.
        if (maxLen > 3) {
            scaleFactor = 3.0f / (float)maxLen;
        }
        return (int)((float)this.wheelTextSize * scaleFactor);
    }

    // Adds the note buttons (ids 667-673), then the accidental buttons
    // (sharp 678, flat 676, double sharp 679, double flat 675).
    @Override
    public final void createButtons() {
        Resources resources = getResources();
        mainButtonCount = 7;
        secondaryButtonCount = 4;
        int textSize = getWheelButtonTextSize();
        for (int i = 0; i < mainButtonCount; ++i) {
            // Note ids start at 667 and names at note 1. onButtonClicked subtracts 666, so button
            // 667 reports note 1.
            addWheelButton(i + 667, Note.getName(i + 1, 0, 3, noteNameStyle, false, "[", "]"), 0.0f)
                .setTextSize(0, textSize);
        }
        addIconButton(678, R.drawable.ic_sharp, resources.getString(R.string.accessibility_sharp));
        addIconButton(676, R.drawable.ic_flat, resources.getString(R.string.accessibility_flat));
        addIconButton(679, R.drawable.ic_double_sharp, resources.getString(R.string.accessibility_double_sharp));
        addIconButton(675, R.drawable.ic_double_flat, resources.getString(R.string.accessibility_double_flat));
    }

    @Override
    public final View createNaturalButton() {
        return this.createIconButton(555,
            R.drawable.ic_natural,
            this.getResources().getString(R.string.accessibility_natural),
            0, 0, false);
    }

    // Forwards a button press to the listener: natural (555), notes (666-674)
    // or accidentals (675 and above).
    @Override
    public final void onButtonClicked(int buttonId) {
        if (buttonId == 555) {
            if (this.listener != null) {
                ((NoteWheelListener)this.listener).onAccidentalSelected(0);
            }
            return;
        }
        if (buttonId >= 666 && buttonId < 675) {
            if (this.listener != null) {
                ((NoteWheelListener)this.listener).onNoteSelected(buttonId - 666);
            }
            return;
        }
        if (buttonId >= 675) {
            // Subtracting 677 maps 678 to 1 (sharp), 679 to 2 (double sharp), 676 to -1 (flat) and
            // 675 to -2 (double flat). Natural reports 0.
            if (this.listener != null) {
                ((NoteWheelListener)this.listener).onAccidentalSelected(buttonId - 677);
            }
            return;
        }
    }

    // Updates noteNameStyle and refreshes the texts and text sizes of the note buttons.
    public void setNoteNames(int style) {
        this.noteNameStyle = style;
        int textSize = getWheelButtonTextSize();
        for (int i = 0; i < this.mainButtonCount; ++i) {
            // This relies on the note buttons being the first mainButtonCount entries of buttons.
            TextView textView = (TextView)this.buttons.get(i);
            String text = Note.getName(i + 1, 0, 3, this.noteNameStyle, false, "[", "]");
            textView.setText(MultiTypeHolder.getInstance().formatMarkup(text, false));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)textSize);
        }
    }
}

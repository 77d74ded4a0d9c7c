package unnamed;

import android.text.Editable;

/**
 * Told the text of an input dialog (MaterialDialogBuilder.setInput) when the user confirms it.
 * The dialog calls onTextEdited; implementers override either onTextEdited or afterTextChanged
 * (the name some of them use), which onTextEdited hands the text to by default.
 */
public interface TextWatcherCallback {
    default void onTextEdited(Editable text) {
        afterTextChanged(text);
    }

    default void afterTextChanged(Editable text) {
    }
}

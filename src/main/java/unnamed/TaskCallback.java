package unnamed;

/**
 * Receives the row picked in a single-choice list dialog (MaterialDialogBuilder.itemCallback).
 */
public interface TaskCallback {
    void onItemSelected(CustomDrillResult dialog, int position, CharSequence text);
}

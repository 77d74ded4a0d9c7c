package unnamed;

/**
 * "Reset" button of the program drill save dialog: the stored drill stays as it is and the
 * editor goes on with what follows the save (the runnable).
 */
public final class RunnableCancelListener implements ResultCallback6 {
    public final Runnable next;

    public RunnableCancelListener(Runnable next) {
        this.next = next;
    }

    @Override
    public void onResult(CustomDrillResult result) {
        next.run();
    }
}

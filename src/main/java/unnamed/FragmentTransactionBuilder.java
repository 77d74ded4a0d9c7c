package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Collects fragment operations and commits them as one transaction of the given FragmentManager.
 * Fields mirror a back-stack record: transition, whether the transaction may be and is added to
 * the back stack, and under which name.
 */
public final class FragmentTransactionBuilder {
    // Operation codes for addFragment: 1 add, 2 replace
    public static final int OP_ADD = 1;
    public static final int OP_REPLACE = 2;

    public final FragmentManager manager;
    public final FragmentTransaction transaction;
    public int transition = 0;
    public boolean allowAddToBackStack = true;
    public boolean addToBackStack = false;
    public String backStackName = null;

    public FragmentTransactionBuilder(FragmentManager manager) {
        this.manager = manager;
        this.transaction = manager.beginTransaction();
    }

    public final FragmentTransactionBuilder addFragment(int containerViewId, Fragment fragment, String tag, int op) {
        if (op == OP_REPLACE) {
            transaction.replace(containerViewId, fragment, tag);
        } else {
            transaction.add(containerViewId, fragment, tag);
        }
        return this;
    }

    public final FragmentTransactionBuilder replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) {
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        }
        return addFragment(containerViewId, fragment, tag, OP_REPLACE);
    }

    public final FragmentTransactionBuilder remove(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }

    /** Commits; with allowStateLoss the commit may happen after the state was saved. */
    public final int commit(boolean allowStateLoss) {
        return commitInternal(allowStateLoss);
    }

    public final int commitInternal(boolean allowStateLoss) {
        if (transition != 0) {
            transaction.setTransition(transition);
        }
        if (addToBackStack) {
            if (!allowAddToBackStack) {
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            }
            transaction.addToBackStack(backStackName);
        }
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}

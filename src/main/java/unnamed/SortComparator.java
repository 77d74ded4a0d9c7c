/*
 * Packs many unrelated orderings into one Comparator, chosen by the kind given at construction;
 * compare casts both arguments to the type that kind expects, so a wrong argument type throws
 * ClassCastException. SCOPE_ORDER (kind 0) sorts Scope objects by their m field, and LONG_ORDER
 * (kind 11) falls to the default branch, comparing boxed Longs.
 */
package unnamed;

import android.os.Message;
import android.view.View;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

public final class SortComparator implements Comparator
{
    public static final SortComparator SCOPE_ORDER = new SortComparator(0);
    public static final SortComparator LONG_ORDER = new SortComparator(11);

    public final int kind;

    public SortComparator(int kind)
    {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second)
    {
        switch (kind)
        {
            case 9:
                final Version versionOne = ((ScopeWrapper) first).version;
                final Version versionTwo = ((ScopeWrapper) second).version;

                // Null versions sort before non-null ones; two identical references, including two
                // nulls, compare equal.
                return (versionOne == versionTwo ? 0 : (versionOne == null ? -1 : (versionTwo ==
                        null ? 1 : versionOne.compareTo(versionTwo))));

            case 0:
            case 10:
                return ((Scope) first).m.compareTo(((Scope) second).m);

            case 5:
                return ((Comparable) first).compareTo(second);

            case 2:
                // Higher elevation first.
                final float etOne = ViewPropertyTracker.getElevation((View) first);
                final float etTwo = ViewPropertyTracker.getElevation((View) second);
                if (etOne > etTwo)
                    return -1;
                else if (etOne < etTwo)
                    return 1;
                else
                    return 0;

            case 1:
                // Compares int arrays by their first element only; for example {5, 1} sorts before
                // {7, 0}.
                int i1 = ((int[]) first)[0];
                int i2 = ((int[]) second)[0];

                return i1 - i2;

            case 3:
                TrackEntry t1 = (TrackEntry) first;
                TrackEntry t2 = (TrackEntry) second;

                // Entries without a view go last.
                if ((t1.probableView == null) != (t2.probableView == null))
                {
                    // The view check runs first, so a pinned entry without a view still sorts
                    // after an unpinned entry with one.
                    return t1.probableView == null ? 1 : -1;
                }
                // Pinned entries go first.
                else if (t1.pinned != t2.pinned)
                {
                    return t1.pinned ? -1 : 1;
                }

                // Group, descending.
                int diff = t2.group - t1.group;
                // For example, t1 in group 5 against t2 in group 2 gives 2 - 5 = -3, so t1 sorts
                // first.
                if (diff != 0) return diff;

                // Index, ascending.
                diff = t1.index - t2.index;
                if (diff != 0) return diff;

                return 0;

            case 6:
                SolverVariable v1 = (SolverVariable) first;
                SolverVariable v2 = (SolverVariable) second;
                return v1.id - v2.id;

            case 4:
                EncoderState first2 = (EncoderState) first;
                EncoderState second2 = (EncoderState) second;
                return first2.bits - second2.bits;

            case 8:
                View view1 = (View) first;
                View view2 = (View) second;

                // Views sort by top edge, smaller top first.
                return view1.getTop() - view2.getTop();

            case 7:
                final Long when1 = ((Message) first).getWhen();
                final Long when2 = ((Message) second).getWhen();
                if (when1 != when2)
                    return when1.compareTo(when2);
                else
                    return 0;

            default:
                // Covers every kind not listed above, including 11.
                return Long.compare((Long) first, (Long) second);
        }
    }
}

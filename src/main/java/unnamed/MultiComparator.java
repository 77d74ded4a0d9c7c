package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * Picks one of several orderings by kind, which is fixed at construction. Each branch casts both
 * arguments to the type that kind expects and throws ClassCastException on anything else.
 */
public final class MultiComparator implements Comparator
{
    public final int kind;

    public MultiComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b)
    {
        int result = 0;
        switch (this.kind) {
            // Same order as kind 1, but every pair compares equal while ReportingDisabled is in
            // CrashGuard.disabled. Any throw, including one from a null argument, is reported and
            // the pair is treated as equal.
            case 0: {
                RecordBuilder2 first = (RecordBuilder2)a;
                RecordBuilder2 second = (RecordBuilder2)b;
                if (!CrashGuard.disabled.contains(ReportingDisabled.class)) {
                    try {
                        second.getClass();
                        first.getClass();
                        final Long time1 = first.sortKey;
                        if (time1 != null) {
                            final long longValue = time1;
                            final Long time2 = second.sortKey;
                            if (time2 != null) {
                                final long longValue2 = time2;
                                // Descending by sortKey, so a larger key sorts first: 9 comes
                                // before 4.
                                if (longValue2 < longValue) {
                                    result = -1;
                                    return result;
                                }
                                if (longValue2 == longValue) {
                                    result = 0;
                                    return result;
                                }
                            }
                            // First has a key and second has none, so first sorts after.
                            result = 1;
                        }
                        else {
                            // A null key on first sorts it first.
                            result = -1;
                        }
                    }
                    catch (Throwable t) {
                        CrashGuard.report(t, ReportingDisabled.class);
                        return 0;
                    }
                }
                return result;
            }
            case 1: {
                RecordBuilder2 first2 = (RecordBuilder2)a;
                RecordBuilder2 second2 = (RecordBuilder2)b;
                // A null argument throws NullPointerException here, with no guard around it.
                second2.getClass();
                first2.getClass();
                final Long time3 = first2.sortKey;
                if (time3 != null) {
                    final long longValue3 = time3;
                    final Long time4 = second2.sortKey;
                    if (time4 != null) {
                        final long longValue4 = time4;
                        if (longValue4 < longValue3) {
                            result = -1;
                            return result;
                        }
                        if (longValue4 == longValue3) {
                            result = 0;
                            return result;
                        }
                    }
                    result = 1;
                }
                else {
                    result = -1;
                }
                return result;
            }
            case 2: {
                final File ob = (File)a;
                // Newest lastModified first, because the arguments are swapped to reverse the
                // order.
                return Long.compare(((File)b).lastModified(), ob.lastModified());
            }
            case 3: {
                final File ob2 = (File)a;
                // File names in descending order.
                return ((File)b).getName().compareTo(ob2.getName());
            }
            case 4: {
                final File fb = (File)a;
                final File fa = (File)b;
                // Compares only the first Limits.PREFIX_LENGTH characters, ascending. A shorter
                // name throws StringIndexOutOfBoundsException.
                final String prefixA = fb.getName().substring(0, Limits.PREFIX_LENGTH);
                final String prefixB = fa.getName().substring(0, Limits.PREFIX_LENGTH);
                return prefixA.compareTo(prefixB);
            }
            case 5: {
                // Same descending rule as kind 1, keyed on RecordBuilder.time.
                final RecordBuilder ra = (RecordBuilder)a;
                final RecordBuilder rb = (RecordBuilder)b;
                rb.getClass();
                ra.getClass();
                final Long ta = ra.time;
                if (ta != null) {
                    final long longValue5 = ta;
                    final Long tb = rb.time;
                    if (tb != null) {
                        final long longValue6 = tb;
                        if (longValue6 < longValue5) {
                            result = -1;
                            return result;
                        }
                        if (longValue6 == longValue5) {
                            result = 0;
                            return result;
                        }
                    }
                    result = 1;
                }
                else {
                    result = -1;
                }
                return result;
            }
            case 6: {
                final byte[] ba = (byte[])a;
                final byte[] bb = (byte[])b;
                // Shorter arrays sort first regardless of content. Lengths are never negative, so
                // the difference cannot overflow.
                if (ba.length != bb.length) {
                    return ba.length - bb.length;
                }
                for (int i = 0; i < ba.length; ++i) {
                    if (ba[i] != bb[i]) {
                        // Bytes compare as signed values, so 0x80 (-128) sorts before 0x01.
                        return ba[i] - bb[i];
                    }
                }
                return 0;
            }
            default: {
                // Ascending by name. Both arguments must also be NamedValue instances.
                final AppInfo item = (AppInfo)a;
                final AppInfo item2 = (AppInfo)b;
                return ((NamedValue)item).name.compareTo(((NamedValue)item2).name);
            }
        }
    }
}

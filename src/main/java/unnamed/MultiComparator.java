/*
 * Comparator whose rule is chosen by an integer kind fixed at construction. Kind 2 orders files by
 * last-modified time, newest first. Kind 3 orders files by name in reverse. Kind 6 orders byte
 * arrays shorter-first and then by the first differing signed byte. Every other kind throws when
 * compare is called.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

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
            case 2: {
                final File ob = (File)a;
                // Arguments are swapped (b before a), which gives descending order by time.
                return Long.compare(((File)b).lastModified(), ob.lastModified());
            }
            case 3: {
                final File ob2 = (File)a;
                return ((File)b).getName().compareTo(ob2.getName());
            }
            case 6: {
                final byte[] ba = (byte[])a;
                final byte[] bb = (byte[])b;
                if (ba.length != bb.length) {
                    // Length decides before content, so {9} sorts before {0, 0}.
                    return ba.length - bb.length;
                }
                for (int i = 0; i < ba.length; ++i) {
                    if (ba[i] != bb[i]) {
                        // Bytes compare as signed values, so -1 sorts before 0; for example {1, 2}
                        // against {1, 3} gives -1.
                        return ba[i] - bb[i];
                    }
                }
                return 0;
            }
            default:
                throw new IllegalStateException("Unknown MultiComparator kind " + this.kind);
        }
    }
}

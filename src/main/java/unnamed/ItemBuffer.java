/*
 * Mutable holder pairing a size count with a raw list of items.
 */
package unnamed;

import java.util.ArrayList;

public final class ItemBuffer
{

    public int size;

    public ArrayList items;
}

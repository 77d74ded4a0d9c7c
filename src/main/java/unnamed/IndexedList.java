/*
 * A random-access List that can return the part of itself starting at an index.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public abstract interface IndexedList
  extends List, RandomAccess
{
  public abstract IndexedList tailFrom(int index);
}

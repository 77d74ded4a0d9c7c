/*
 * A named, indexed source of Locale values with attached data.
 */
package unnamed;

import java.util.Locale;

public interface LocaleCollection {

    String getName();

    Object getData();

    Locale get(int i);

    int size();

    boolean isEmpty();
}

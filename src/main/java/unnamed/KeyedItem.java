/*
 * A BaseItem that also exposes a Reporter through getKey.
 */
package unnamed;

public interface KeyedItem extends BaseItem {
    Reporter getKey();
}

/*
 * Lists the presenter menu's items through a BaseAdapter while hiding the menu's expanded item.
 * updateSelection finds where that item sits in the menu's list items and stores the position.
 * getCount and getItem use it to drop one from the count and shift later indices past it. Views
 * are inflated once, reused, and bound to their item. notifyDataSetChanged recomputes the position
 * before the refresh.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalberio.completeeartrainer.R;

import java.util.ArrayList;

public final class MenuItemAdapter extends BaseAdapter {
    public final tr0 presenter;
    /**
     * Position of the expanded item in the full list, or -1 when there is none or it is not found.
     */
    public int selectedIndex = -1;

    public MenuItemAdapter(tr0 adapter) {
        this.presenter = adapter;
        updateSelection();
    }

    public void updateSelection() {
        Result menuImpl = this.presenter.menu;
        zw0 expandedItem = menuImpl.expandedItem;
        if (expandedItem != null) {
            menuImpl.ensureItems();
            ArrayList<zw0> items = menuImpl.listItems;
            int size = items.size();
            for (int i = 0; i < size; i++) {
                // Compared by reference, so only that exact object matches.
                if (((zw0) items.get(i)) == expandedItem) {
                    this.selectedIndex = i;
                    return;
                }
            }
        }
        this.selectedIndex = -1;
    }

    @Override
    public zw0 getItem(int i) {
        tr0 adapter = this.presenter;
        Result menuImpl = adapter.menu;
        menuImpl.ensureItems();
        ArrayList<zw0> items = menuImpl.listItems;
        // The expanded item is skipped.
        if (this.selectedIndex >= 0 && i >= this.selectedIndex) {
            // Example: with the expanded item at 1 of 4 items, positions 0, 1 and 2 map to 0, 2
            // and 3.
            i++;
        }
        return (zw0) items.get(i);
    }

    @Override
    public int getCount() {
        tr0 adapter = this.presenter;
        Result menuImpl = adapter.menu;
        menuImpl.ensureItems();
        int size = menuImpl.listItems.size();
        if (this.selectedIndex < 0) {
            return size;
        }
        return size - 1;
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = this.presenter.inflater.inflate(R.layout.abc_list_menu_item_layout, viewGroup, false);
        }
        ((MenuItemView) view).bind(getItem(i));
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Runs before the superclass call so listeners see the updated count.
        updateSelection();
        super.notifyDataSetChanged();
    }
}

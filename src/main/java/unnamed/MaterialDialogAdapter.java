/*
 * Supplies one checkable row per dialog item and tracks which rows are checked. Each holder sends
 * its row's click to toggle. toggle changes the checked state and asks the list to rebind the rows
 * it touched. onBindViewHolder then reads that state back through isChecked, so the drawn rows
 * always come from the stored state.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Default list adapter of a material dialog that has items (MaterialDialogBuilder.setItems): one
 * checkable row per item. With a multiChoiceCallback the rows are check boxes whose checked
 * positions are kept in dialog.selectedIndicesList (seeded from builder.selectedIndices);
 * otherwise they are radio buttons and the checked position is builder.selectedIndex. The dialog
 * creates it and stores it in builder.adapter.
 */
public final class MaterialDialogAdapter extends RecyclerView.Adapter<MaterialDialogAdapter.ItemHolder> {
    public final CustomDrillResult dialog;
    public final MaterialDialogBuilder builder;

    public MaterialDialogAdapter(CustomDrillResult dialog) {
        this.dialog = dialog;
        this.builder = dialog.builder;
        // Seeds the list only when the dialog has none yet, so an existing list on the dialog is
        // left as it is.
        if (isMultiChoice() && dialog.selectedIndicesList == null && builder.selectedIndices != null) {
            dialog.selectedIndicesList = new ArrayList<>(Arrays.asList(builder.selectedIndices));
        }
    }

    public final boolean isMultiChoice() {
        return builder.multiChoiceCallback != null;
    }

    public final boolean isChecked(int position) {
        if (isMultiChoice()) {
            List checked = dialog.selectedIndicesList;
            // contains(position) boxes the int to an Integer, so it matches the Integer values
            // stored in the list. A null list means no row is checked.
            return checked != null && checked.contains(position);
        }
        return builder.selectedIndex == position;
    }

    @Override
    public final ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = isMultiChoice()
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice;
        CheckedTextView row = (CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        if (builder.regularTypeface != null) {
            row.setTypeface(builder.regularTypeface);
        }
        if (builder.itemsGravity != null) {
            // Keeps the builder's horizontal gravity but always centres the text vertically.
            row.setGravity(builder.itemsGravity.gravity | android.view.Gravity.CENTER_VERTICAL);
        }
        return new ItemHolder(row);
    }

    @Override
    public final void onBindViewHolder(ItemHolder holder, int position) {
        holder.row.setText((CharSequence) builder.items.get(position));
        holder.row.setChecked(isChecked(position));
    }

    @Override
    public final int getItemCount() {
        return builder.items == null ? 0 : builder.items.size();
    }

    /** Checks or unchecks a row (multi choice), or makes it the single checked row. */
    public final void toggle(int position) {
        // Ignores positions outside the items, including -1 (RecyclerView.NO_POSITION).
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        if (isMultiChoice()) {
            if (dialog.selectedIndicesList == null) {
                dialog.selectedIndicesList = new ArrayList<>();
            }
            List checked = dialog.selectedIndicesList;
            if (checked.contains(position)) {
                // Integer.valueOf makes this remove(Object). With a plain int, remove(int) would
                // drop the element at that index instead.
                checked.remove(Integer.valueOf(position));
            } else {
                checked.add(position);
            }
            notifyItemChanged(position);
            return;
        }
        int previous = builder.selectedIndex;
        builder.selectedIndex = position;
        // previous may be -1 (nothing selected) or out of range, so only a valid old row is
        // rebound to clear its radio button. For example, with row 2 selected, tapping row 5
        // rebinds rows 2 and 5.
        if (previous >= 0 && previous < getItemCount()) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
    }

    public final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final CheckedTextView row;

        public ItemHolder(CheckedTextView row) {
            super(row);
            this.row = row;
            row.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            // While the holder is being detached, getAdapterPosition may return -1, which toggle
            // rejects.
            toggle(getAdapterPosition());
        }
    }
}

/*
 * Binds one list of items to recycler rows in one of two modes, fixed by kind. In kind 0 every row
 * is an arcade card with one layout; in kind 1 each AdapterItem's type picks the layout and the
 * text or listener of its row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.ArcadeFragment;

import java.util.ArrayList;

/**
 * Recycler adapter of the card lists. kind 0: arcade drill cards (ArcadeCardItem), bound with
 * ArcadeFragment.bindArcadeCard; kind 1: theory rows (AdapterItem).
 */
public final class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder> {
    /**
     * Raw list: it holds ArcadeCardItem in kind 0 and AdapterItem in kind 1, and a mismatch fails
     * at the casts below.
     */
    public final ArrayList items;
    public final int kind;

    public ItemAdapter(ArrayList items, int kind) {
        this.items = items;
        this.kind = kind;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Kind 0 has one layout, so every row reports 0; kind 1 passes the item type on to
        // onCreateViewHolder.
        return kind == 0 ? 0 : ((AdapterItem) items.get(position)).type;
    }

    @Override
    public final ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (kind == 0) {
            return new ItemHolder(inflater.inflate(R.layout.card_drill_score_leaderboard, parent, false));
        }
        View view;
        // Type 1 is a title, 3 and 4 share the play-button layout, and any other type gets plain
        // text.
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.theory_title, parent, false);
                break;
            case 3:
            case 4:
                view = inflater.inflate(R.layout.theory_play_button, parent, false);
                break;
            default:
                view = inflater.inflate(R.layout.theory_text, parent, false);
                break;
        }
        return new ItemHolder(view);
    }

    @Override
    public final void onBindViewHolder(ItemHolder holder, int position) {
        View view = holder.itemView;
        if (kind == 0) {
            ArcadeCardItem card = (ArcadeCardItem) items.get(position);
            ArcadeFragment.bindArcadeCard(view, card.drillNumber, card.drillTypeName, card.title, card.score,
                    card.image, card.cardClickListener, card.scoreClickListener, card.unlocked, false,
                    view.getContext());
            return;
        }
        AdapterItem item = (AdapterItem) items.get(position);
        // Type 4 always shows the finish label and ignores item.text; type 3 keeps its own text
        // through the TextView cast, as a Button is a TextView.
        if (item.type == 4) {
            ((Button) view).setText(R.string.drill_button_finish);
        } else {
            ((TextView) view).setText(item.text);
        }
        view.setOnClickListener(item.listener);
        // Setting a listener makes the view clickable, so this call after it turns a row with a
        // null listener back to not clickable, also on a recycled view.
        view.setClickable(item.listener != null);
    }

    public static final class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View view) {
            super(view);
        }
    }
}

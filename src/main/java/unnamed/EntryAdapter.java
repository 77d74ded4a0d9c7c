package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.data.LeaderboardEntry;

import java.util.List;

/**
 * Rows of a leaderboard list: one row per entry (rank, initial or avatar, name, score); a null
 * entry is the loading row that ends the list while more pages remain. The list is the caller's
 * own, so the caller notifies the changes.
 */
public final class EntryAdapter extends RecyclerView.Adapter<LeaderboardViewHolder> {
    private static final int TYPE_ENTRY = 0;
    private static final int TYPE_LOADING = 1;

    public final List<LeaderboardEntry> entries;
    /** Row style: 2 is the full leaderboard screen (the one style the app uses). */
    public final int style;

    public EntryAdapter(List<LeaderboardEntry> entries, int style) {
        this.entries = entries;
        this.style = style;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public int getItemViewType(int position) {
        return entries.get(position) == null ? TYPE_LOADING : TYPE_ENTRY;
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_LOADING ? R.layout.item_leaderboard_loading : R.layout.item_leaderboard_entry;
        return new LeaderboardViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
        LeaderboardEntry entry = entries.get(position);
        if (entry == null) {
            return;
        }
        ObjectPool.bindLeaderboardEntry(entry, holder.rankView, holder.nameView, holder.scoreView, holder.initialView, holder.avatarView);
    }
}

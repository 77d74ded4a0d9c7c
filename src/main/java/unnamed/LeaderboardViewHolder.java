/*
 * Holds the views of one leaderboard row for a RecyclerView. The constructor looks up the rank,
 * name, score, initial and avatar views once, so binding code can set them without repeated
 * findViewById calls. An id missing from the row layout leaves that field null.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.completeeartrainer.R;

public final class LeaderboardViewHolder extends RecyclerView.ViewHolder {
    public final TextView rankView;
    public final TextView nameView;
    public final TextView scoreView;
    public final TextView initialView;
    public final ImageView avatarView;
    
    public LeaderboardViewHolder(View rootView) {
        super(rootView);
        rankView = (TextView) rootView.findViewById(R.id.rank);
        nameView = (TextView) rootView.findViewById(R.id.name);
        scoreView = (TextView) rootView.findViewById(R.id.score);
        initialView = (TextView) rootView.findViewById(R.id.initial);
        avatarView = (ImageView) rootView.findViewById(R.id.avatar_image);
    }
}

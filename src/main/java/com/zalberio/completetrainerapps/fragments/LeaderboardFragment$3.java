package com.zalberio.completetrainerapps.fragments;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.LeaderboardEntry;
import com.zalberio.completetrainerapps.api.data.LeaderboardResult;
import com.zalberio.utils.ImprovedLinearLayoutManager;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AppUtils;
import unnamed.ClickListener;
import unnamed.SwitchChangeListener;
import unnamed.ObjectPool;
import unnamed.StringUtils;

/**
 * Handles one page reply: it appends rows, keeps the trailing placeholder, and on the first page
 * binds the podium and the fixed row.
 */
class LeaderboardFragment$3 implements Callback<API.Envelope<LeaderboardResult>> {
    public final LeaderboardFragment fragment;

    public LeaderboardFragment$3(LeaderboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFailure(Call call, Throwable e) {
        LeaderboardFragment fragment = this.fragment;
        if (call == fragment.leaderboardCall) {
            fragment.leaderboardCall = null;
        }
        if (call.isCanceled()) {
            return;
        }
        LeaderboardFragment.handleLoadError(fragment);
    }

    @Override
    public final void onResponse(Call call, Response response) {
        LeaderboardFragment fragment = this.fragment;
        // The field is cleared only if it still refers to this call, since reload() may already
        // have stored a newer one.
        if (call == fragment.leaderboardCall) {
            fragment.leaderboardCall = null;
        }
        if (call.isCanceled()) {
            return;
        }
        // Status 1201 is accepted as "no data" and stops paging. Any other non-zero status, a
        // failed response or an empty body counts as a load error.
        if (!response.isSuccessful() || response.body() == null
                || ((API.Envelope) response.body()).status != 0 && ((API.Envelope) response.body()).status != 1201) {
            LeaderboardFragment.handleLoadError(fragment);
            return;
        }
        LeaderboardResult data;
        if (((API.Envelope) response.body()).status == 0) {
            data = (LeaderboardResult) ((API.Envelope) response.body()).data;
        } else {
            data = null;
        }
        ArrayList pages = fragment.pages;
        ArrayList entries = fragment.entries;
        fragment.isLoadingPage = false;
        if (!fragment.isAdded()) {
            return;
        }
        // Whether this is the first page is captured before the page is added. That value decides
        // whether the loading UI is closed, whether ranks 1 to 3 are skipped and whether the
        // header is bound.
        boolean empty = pages.isEmpty();
        if (empty) {
            if (!fragment.isActive) {
                CETActivity activity = App.instance.currentActivity;
                if (activity != null) {
                    activity.hideProgressDialog();
                }
            } else {
                fragment.stopRefreshing();
            }
        }
        // The last page (pageNumber >= totalPages) or a null result stops paging. With no data,
        // nothing is appended or bound.
        if (data == null || data.pageNumber >= data.totalPages) {
            fragment.allPagesLoaded = true;
            if (data == null) {
                return;
            }
        }
        for (LeaderboardEntry entry : data.entries) {
            ObjectPool.assignAvatarColor(entry);
        }
        pages.add(data);
        // Drops the null placeholder left by the previous page before the new rows are appended.
        if (!entries.isEmpty() && StringUtils.getFromEnd(entries, 1) == null) {
            entries.remove(entries.size() - 1);
            RecyclerView.Adapter adapterRef = fragment.adapter;
            int size = entries.size();
            adapterRef.notifyItemRangeRemoved(size, 1);
        }
        int start;
        // Entries at indices 0 to 2 of the first page go to the podium, so the list starts at
        // index 3. A 25-entry first page therefore adds 22 rows.
        if (empty) {
            start = 3;
        } else {
            start = 0;
        }
        int last = data.entries.size() - 1;
        int count = last - start + 1;
        int size = entries.size();
        for (; start <= last; start++) {
            entries.add(data.entries.get(start));
        }
        fragment.adapter.notifyItemRangeInserted(size, count);
        // While more pages remain, a null row ends the list; the next page removes it first.
        if (!fragment.allPagesLoaded) {
            entries.add(null);
            RecyclerView.Adapter adapterRef = fragment.adapter;
            int insertIndex = entries.size() - 1;
            adapterRef.notifyItemRangeInserted(insertIndex, 1);
        }
        if (empty) {
            // The paging scroll listener is attached when a first page arrives.
            fragment.recyclerView.addOnScrollListener(new LeaderboardFragment$1(fragment));
            LeaderboardEntry entry;
            if (!data.entries.isEmpty()) {
                entry = data.entries.get(0);
            } else {
                entry = null;
            }
            LeaderboardEntry entry1;
            if (data.entries.size() > 1) {
                entry1 = data.entries.get(1);
            } else {
                entry1 = null;
            }
            LeaderboardEntry entry2;
            if (data.entries.size() > 2) {
                entry2 = data.entries.get(2);
            } else {
                entry2 = null;
            }
            // Missing podium places show "-", an empty score and initial, and a plain avatar
            // color.
            View rootView = fragment.fragmentView;
            if (entry1 != null) {
                ObjectPool.bindLeaderboardEntry(entry1, null, (TextView) rootView.findViewById(R.id.rank2_name),
                        (TextView) fragment.fragmentView.findViewById(R.id.rank2_score),
                        (TextView) fragment.fragmentView.findViewById(R.id.rank2_initial),
                        (ImageView) fragment.fragmentView.findViewById(R.id.rank2_avatar_image));
            } else {
                ((TextView) rootView.findViewById(R.id.rank2_name)).setText("-");
                ((TextView) fragment.fragmentView.findViewById(R.id.rank2_score)).setText("");
                ((TextView) fragment.fragmentView.findViewById(R.id.rank2_initial)).setText("");
                ((ImageView) fragment.fragmentView.findViewById(R.id.rank2_avatar_image))
                        .setImageDrawable(new ColorDrawable(AppUtils.resolveThemeData(R.attr.App_LeaderboardHeaderAvatarColor, fragment.activity)));
            }
            View rootView1 = fragment.fragmentView;
            if (entry != null) {
                ObjectPool.bindLeaderboardEntry(entry, null, (TextView) rootView1.findViewById(R.id.rank1_name),
                        (TextView) fragment.fragmentView.findViewById(R.id.rank1_score),
                        (TextView) fragment.fragmentView.findViewById(R.id.rank1_initial),
                        (ImageView) fragment.fragmentView.findViewById(R.id.rank1_avatar_image));
            } else {
                ((TextView) rootView1.findViewById(R.id.rank1_name)).setText("-");
                ((TextView) fragment.fragmentView.findViewById(R.id.rank1_score)).setText("");
                ((TextView) fragment.fragmentView.findViewById(R.id.rank1_initial)).setText("");
                ((ImageView) fragment.fragmentView.findViewById(R.id.rank1_avatar_image))
                        .setImageDrawable(new ColorDrawable(AppUtils.resolveThemeData(R.attr.App_LeaderboardHeaderAvatarColor, fragment.activity)));
            }
            View rootView2 = fragment.fragmentView;
            if (entry2 != null) {
                ObjectPool.bindLeaderboardEntry(entry2, null, (TextView) rootView2.findViewById(R.id.rank3_name),
                        (TextView) fragment.fragmentView.findViewById(R.id.rank3_score),
                        (TextView) fragment.fragmentView.findViewById(R.id.rank3_initial),
                        (ImageView) fragment.fragmentView.findViewById(R.id.rank3_avatar_image));
            } else {
                ((TextView) rootView2.findViewById(R.id.rank3_name)).setText("-");
                ((TextView) fragment.fragmentView.findViewById(R.id.rank3_score)).setText("");
                ((TextView) fragment.fragmentView.findViewById(R.id.rank3_initial)).setText("");
                ((ImageView) fragment.fragmentView.findViewById(R.id.rank3_avatar_image))
                        .setImageDrawable(new ColorDrawable(AppUtils.resolveThemeData(R.attr.App_LeaderboardHeaderAvatarColor, fragment.activity)));
            }
            // Fixed row: the user's rank when known. Otherwise, on the public board, the enable
            // switch shows when not signed in or leaderboards are off. Otherwise neither shows.
            // Toolbar height follows each change.
            if (fragment.userEntry != null) {
                fragment.fragmentView.findViewById(R.id.enable_leaderboards_layout).setVisibility(8);
                View userRankLayout = (ViewGroup) fragment.fragmentView.findViewById(R.id.user_rank_layout);
                ObjectPool.bindLeaderboardEntry(fragment.userEntry, (TextView) fragment.fragmentView.findViewById(R.id.rank), (TextView) fragment.fragmentView.findViewById(R.id.name),
                        (TextView) fragment.fragmentView.findViewById(R.id.score), (TextView) fragment.fragmentView.findViewById(R.id.initial),
                        (ImageView) fragment.fragmentView.findViewById(R.id.avatar_image));
                userRankLayout.setVisibility(0);
                fragment.updateToolbarHeight();
            } else {
                APIUser user = App.instance.getSyncState().user;
                if (!fragment.schoolLeaderboard && (user == null || !fragment.app.appInfo.leaderboards)) {
                    fragment.fragmentView.findViewById(R.id.user_rank_layout).setVisibility(8);
                    View enableLayout = (ViewGroup) fragment.fragmentView.findViewById(R.id.enable_leaderboards_layout);
                    fragment.enableSwitch = (SwitchCompat) enableLayout.findViewById(R.id.enable_leaderboards);
                    // Listeners are detached before setChecked(false) so that resetting the switch
                    // does not fire the change listener; they are then reattached.
                    enableLayout.setOnClickListener(null);
                    fragment.enableSwitch.setOnCheckedChangeListener(null);
                    fragment.enableSwitch.setChecked(false);
                    enableLayout.setOnClickListener(new ClickListener(fragment, 0));
                    fragment.enableSwitch.setOnCheckedChangeListener(new SwitchChangeListener(1, fragment));
                    enableLayout.setVisibility(0);
                    fragment.updateToolbarHeight();
                } else {
                    fragment.fragmentView.findViewById(R.id.user_rank_layout).setVisibility(8);
                    fragment.fragmentView.findViewById(R.id.enable_leaderboards_layout).setVisibility(8);
                    fragment.updateToolbarHeight();
                }
            }
        }
        ((ImprovedLinearLayoutManager) fragment.recyclerView.getLayoutManager()).predictiveAnimations = false;
    }
}

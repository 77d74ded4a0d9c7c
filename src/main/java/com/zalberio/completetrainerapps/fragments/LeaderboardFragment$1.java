package com.zalberio.completetrainerapps.fragments;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Requests the next page once layoutManager.findLastVisibleItemPosition() reaches entries.size() - 13 (with 50 entries,
 * from 37 on). It does so only while nothing loads, more pages remain and no error occurred.
 */
class LeaderboardFragment$1 extends RecyclerView.OnScrollListener {
    public final LeaderboardFragment fragment;

    public LeaderboardFragment$1(LeaderboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        LeaderboardFragment fragment = this.fragment;
        if (!fragment.isLoadingUser && !fragment.isLoadingPage && !fragment.allPagesLoaded && !fragment.hasError && layoutManager != null
                && layoutManager.findLastVisibleItemPosition() >= fragment.entries.size() - 13) {
            fragment.loadNextPage();
        }
    }
}

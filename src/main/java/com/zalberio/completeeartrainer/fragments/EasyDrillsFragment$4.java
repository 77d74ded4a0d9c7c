/*
 * Layout listener that stretches the theory card's continue_card_background to the measured height
 * of card_content, so the background covers the whole card. EasyDrillsFragment sets theoryCard
 * before any layout pass, and this listener uses it to unregister itself.
 */
package com.zalberio.completeeartrainer.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zalberio.completeeartrainer.R;

public class EasyDrillsFragment$4 implements ViewTreeObserver.OnGlobalLayoutListener {

  public final EasyDrillsFragment fragment;
  public final View contentView;
  public final View cardView;

  public EasyDrillsFragment$4(EasyDrillsFragment fragment, View contentView, View cardView) {
    this.fragment = fragment;
    this.contentView = contentView;
    this.cardView = cardView;
  }
  
  @Override
  public void onGlobalLayout() {
    // Height is 0 until the first measure; skipping those passes and removing the listener after
    // the first sized one makes the resize happen once.
    if (contentView.getHeight() != 0) {
      View continueCardBackground = cardView.findViewById(R.id.continue_card_background);
      ViewGroup.LayoutParams params = continueCardBackground.getLayoutParams();
      params.height = contentView.getHeight();
      continueCardBackground.setLayoutParams(params);
      fragment.theoryCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
  }
}

package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completeeartrainer.R;

import unnamed.CardTransition;
import unnamed.CardTransitionListener;
import unnamed.MessageLogger;

/**
 * Listener for a card's removal transition. Both the end and the cancel show the "drill deleted"
 * snackbar with an undo action for this uid.
 */
class QuickCustomDrillsFragment$1 implements CardTransitionListener {
  public final QuickCustomDrillsFragment fragment;
  public final String uid;

  public QuickCustomDrillsFragment$1(QuickCustomDrillsFragment fragment, String uid) {
    this.fragment = fragment;
    this.uid = uid;
  }

  /**
   * A directional end is handled like a plain end.
   */
  @Override
  public final void onEndWithDirection(CardTransition transition) {
    onEnd(transition);
  }

  @Override
  public final void onPause() {
  }

  @Override
  public final void onResume() {
  }

  @Override
  public final void onEnd(CardTransition transition) {
    MessageLogger.showSnackbar(R.string.snack_message_drill_deleted, R.string.snack_action_undo, new DeleteItemClickListener(this, uid, 4));
  }

  @Override
  public final void onStart(CardTransition transition) {
  }

  @Override
  public final void onCancel(CardTransition transition) {
    MessageLogger.showSnackbar(R.string.snack_message_drill_deleted, R.string.snack_action_undo, new DeleteItemClickListener(this, uid, 4));
  }

  @Override
  public final void onStartWithDirection(CardTransition transition) {
    throw null;
  }
}

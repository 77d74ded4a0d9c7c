package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completeeartrainer.R;

import unnamed.CardHandle;
import unnamed.CardRemovalListener;
import unnamed.MessageLogger;

/**
 * Shows the undo snackbar for a drill deleted through its card.
 */
class DrillDeleteCallback implements CardRemovalListener {

	public final CustomProgramDrillsFragment fragment;
	public final String uid;

	public DrillDeleteCallback(CustomProgramDrillsFragment fragment, String uid) {
		this.fragment = fragment;
		this.uid = uid;
	}

	@Override
	public final void onRemoved(CardHandle cardHandle) {
		MessageLogger.showMessageWithAction(
			R.string.snack_message_drill_deleted,
			R.string.snack_action_undo,
			new DeleteItemClickListener(this, uid, 3)
		);
	}

	@Override
	public final void onFinished(CardHandle cardHandle) {
		MessageLogger.showMessageWithAction(
			R.string.snack_message_drill_deleted,
			R.string.snack_action_undo,
			new DeleteItemClickListener(this, uid, 3)
		);
	}

	@Override
	public final void onUndoCard(CardHandle cardHandle) {
		throw null;
	}

	@Override
	public final void onCancelled(CardHandle cardHandle) {}

	@Override
	public final void onDismissed(CardHandle cardHandle) {
		// A dismissed card is treated like a removed one, so the undo offer still appears.
		onRemoved(cardHandle);
	}

	@Override
	public final void onAnimationStart() {}

	@Override
	public final void onAnimationEnd() {}
}

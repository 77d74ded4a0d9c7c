package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completeeartrainer.R;

import unnamed.CardTransition;
import unnamed.CardTransitionListener;
import unnamed.MessageLogger;

/**
 * Follows the removal transition of a deleted drill card (CustomProgramDrillsFragment$2) and
 * shows the undo snackbar once it ends or is cancelled.
 */
public final class DrillDeleteCallback implements CardTransitionListener {

	public final CustomProgramDrillsFragment fragment;
	public final String uid;

	public DrillDeleteCallback(CustomProgramDrillsFragment fragment, String uid) {
		this.fragment = fragment;
		this.uid = uid;
	}

	@Override
	public final void onEnd(CardTransition cardHandle) {
		MessageLogger.showMessageWithAction(
			R.string.snack_message_drill_deleted,
			R.string.snack_action_undo,
			new DeleteItemClickListener(this, uid, 3)
		);
	}

	@Override
	public final void onCancel(CardTransition cardHandle) {
		MessageLogger.showMessageWithAction(
			R.string.snack_message_drill_deleted,
			R.string.snack_action_undo,
			new DeleteItemClickListener(this, uid, 3)
		);
	}

	@Override
	public final void onStartWithDirection(CardTransition cardHandle) {
		throw null;
	}

	@Override
	public final void onStart(CardTransition cardHandle) {}

	@Override
	public final void onEndWithDirection(CardTransition cardHandle) {
		// A directional end is treated like a plain end, so the undo offer still appears.
		onEnd(cardHandle);
	}

	@Override
	public final void onPause() {}

	@Override
	public final void onResume() {}
}

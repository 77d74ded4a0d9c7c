/*
 * Dialog fragment that shows the share code of one custom program, chosen by the customProgramUID
 * argument. Its share button uses activity.getShareIntent(). initContent returns early unless
 * programHelper.canOpen accepts the id. If the program already has a share UID the code shows at
 * once; otherwise programSettings is synchronized first and the success callback shows it.
 */
package com.zalberio.completeeartrainer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.CustomProgram;
import com.zalberio.completeeartrainer.R;
import com.zalberio.materialedittext.MaterialEditText;

import app.core.common.ColorUtils;
import app.core.common.ProgressStore;
import g.a.a.k.a;

public class ShareCustomProgramFragment extends CustomProgramDialogFragment{
	
	/**
	 * Set by initContent. getTitle, refreshContent and showShareCode all look the program up by
	 * this id.
	 */
	public String programUid;

	@Override
	public String getTitle() {
		// Fills share_custom_program_creator with the display name from getDisplayName(-1) and the
		// program's share UID.
		CustomProgram programInfo = programHelper.getPrograms().get(programUid);
		String programName = programInfo.getDisplayName(-1);
		return String.format(A().getString(R.string.share_custom_program_creator),programName,programInfo.getShareUID());
	}
	@Override
	public void onDismiss(){
		super.onDismiss();
		activity.onDialogDismissed();
	}

	@Override
	public void refreshContent() {
		programHelper.canOpen(activity, programUid, null, null);
	}

	@Override
	public void initContent(Bundle bundle) {
		// With no arguments in h, the error goes to a.b1 and the custom training screen opens
		// instead.
		if(this.h == null) {
			a.b1(new IllegalStateException("ShareCustomProgramFragment called without args"));
			activity.openCustomTraining(false);
			return;
		}
		programUid = h.getString("customProgramUID");
		if( !programHelper.canOpen(activity, programUid, null, null) ) { return; }

		contentView.findViewById(R.id.teacher_license).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorUtils.openStoreListing(activity, "com.example.completeeartrainer.teacherlicense", 1);
			}
		});

		CustomProgram programInfo = programHelper.getPrograms().get(programUid);
		// Both a null and an empty share UID trigger synchronization. The Runnable passed to
		// synchronize calls onDismiss.
		if(programInfo.getShareUID() == null || programInfo.getShareUID().isEmpty()){
			programSettings.synchronize(activity, new ProgressStore.Callback() {
				@Override
				public void onSuccess() {
					// Both callbacks return unless F() is true. The success path also repeats
					// canOpen before showing the code.
					if(!F()) {
						return;
					}
					if( !programHelper.canOpen(activity, programUid, null, null) ) { return; }
					showShareCode();
				}

				@Override
				public void onError(int errorCode) {
					if(!F()) {
						return;
					}
					ColorUtils.showDialog(activity, R.string.error_title, R.string.error_api_general, 0, true, null);
				}
			},false, new Runnable() {
				@Override
				public void run() {
					onDismiss();
				}
			}, true);
		} else {
			showShareCode();
		}
	}
	@Override
	public View createHeaderView(ViewGroup viewGroup) {
		return layoutInflater.inflate( R.layout.custom_program_dialog_share, viewGroup, false);
	}
	public final void showShareCode(){
		CustomProgram programInfo = programHelper.getPrograms().get(programUid);
		MaterialEditText codeField = contentView.findViewById( R.id.code );
		codeField.setText( programInfo.getShareUID());
		contentView.findViewById( R.id.button_share ).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(Intent.createChooser(activity.getShareIntent(), A().getString(R.string.share_chooser)));
			}
		});
	}

}

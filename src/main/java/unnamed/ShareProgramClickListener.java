/*
 * Click handler for sharing a program. Type 0 opens a fixed web page in a viewer app, and any
 * other type opens a share chooser.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.customtraining.ShareCustomProgramFragment;

public final class ShareProgramClickListener implements View.OnClickListener {

	public final int type;
	public final ShareCustomProgramFragment fragment;

	public ShareProgramClickListener(ShareCustomProgramFragment fragment, int type) {
		this.type = type;
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		int type = this.type;
		ShareCustomProgramFragment fragment = this.fragment;
		switch (type) {
			case 0:
				Uri uri = Uri.parse("https://site.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					fragment.startActivity(intent);
				} catch (Exception e) {
					MessageLogger.log("No app found to handle intent");
				}
				break;
			default:
				CETActivity activity = fragment.activity;
				// The hosting activity builds the share intent, and the chooser title comes from
				// R.string.share_chooser.
				activity.startActivity(Intent.createChooser(activity.createShareIntent(), fragment.getResources().getString(R.string.share_chooser)));
				break;
		}
	}
}

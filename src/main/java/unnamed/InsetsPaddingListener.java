/*
 * Does one of two jobs depending on the constructor: it steps an AudioTrack's buffer size in fixed
 * frame blocks up to a ceiling, or it pads and resizes a View by the window insets. The two jobs
 * share fields: baseSize is the ceiling or the base height, and paddingLeft is the block size or
 * the left padding.
 */
package unnamed;

import android.media.AudioTrack;
import android.view.View;

public final class InsetsPaddingListener implements InsetsListener {
	public final Object target;
	public final int baseSize;
	public final int paddingLeft;
	public int paddingTop = 0;
	public int paddingRight;

	public InsetsPaddingListener(AudioTrack audioTrack, int paddingLeft) {
		this.target = audioTrack;
		// The starting buffer size becomes the ceiling that retuneBuffer never goes above.
		this.baseSize = audioTrack.getBufferSizeInFrames();
		this.paddingLeft = paddingLeft;
		this.paddingTop = 0;
		ApiCompat.setBufferSizeInFrames(audioTrack, this.baseSize);
	}

	public InsetsPaddingListener(View view, int baseSize, int paddingLeft, int paddingTop, int paddingRight) {
		this.baseSize = baseSize;
		this.target = view;
		this.paddingLeft = paddingLeft;
		this.paddingTop = paddingTop;
		this.paddingRight = paddingRight;
	}

	public boolean retuneBuffer(int fr) {
		AudioTrack track = (AudioTrack) this.target;
		int currentSize = track.getBufferSizeInFrames();
		// Rounds the current size down to whole blocks and adds fr. With 1000 frames, blocks of
		// 240 and fr 1, this gives 4 + 1 = 5 blocks, or 1200 frames, applied only if that is
		// within baseSize.
		int blocks = currentSize / this.paddingLeft + fr;
		if (blocks >= 1
				&& blocks * this.paddingLeft <= this.baseSize) {
			int newSize =
					ApiCompat
							.setBufferSizeInFrames(
									track,
									blocks * this.paddingLeft);
			AudioEngine2.logMessage(
					"Latency tuner: audio track buffer size changed from "
							+ currentSize
							+ " frames to "
							+ newSize
							+ " frames");
			// Returns true only if the size the track accepted differs from the old one.
			if (newSize != currentSize) {
				return true;
			}
		}

		return false;
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		View targetView = (View) this.target;
		ScreenInsets screenInsets = insets.impl.getInsets(7);
		// A negative baseSize leaves the height untouched; otherwise the top inset is added to the
		// base height.
		if (this.baseSize >= 0) {
			targetView.getLayoutParams().height =
					this.baseSize + screenInsets.top;
			targetView.setLayoutParams(targetView.getLayoutParams());
		}

		targetView.setPadding(
				this.paddingLeft + screenInsets.left,
				this.paddingTop + screenInsets.top,
				this.paddingRight + screenInsets.right,
				targetView.getPaddingBottom());
		return insets;
	}
}

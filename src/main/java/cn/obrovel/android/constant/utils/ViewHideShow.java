package cn.obrovel.android.constant.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Shows and hides views with a short animation. The visibility is set at once, so callers can
 * test it right after the call; a hidden view ends GONE (ViewGroup still draws a GONE child while
 * its animation runs).
 */
public class ViewHideShow {

	/**
	 * Milliseconds.
	 */
	private static final int DURATION = 300;

	public static void showUpDown(Context context, View view, int fromY, int toY) {
		view.setVisibility(View.VISIBLE);
		// fromY and toY are pixel offsets from the view's place; with no fillAfter the view is
		// drawn at its layout position once the animation ends.
		start(view, new TranslateAnimation(0, 0, fromY, toY), DURATION);
	}

	public static void hideUpDown(Context context, View view, int fromY, int toY) {
		start(view, new TranslateAnimation(0, 0, fromY, toY), DURATION);
		view.setVisibility(View.GONE);
	}

	public static void showCenter(Context context, View view) {
		view.setVisibility(View.VISIBLE);
		start(view, center(0f, 1f), DURATION);
	}

	public static void hideCenter(Context context, View view) {
		start(view, center(1f, 0f), DURATION);
		view.setVisibility(View.GONE);
	}

	/** The new view comes in from the right while the old one leaves to the left. */
	public static void slideNext(Context context, View in, View out, int duration) {
		slide(in, out, 1f, duration);
	}

	/** The new view comes in from the left while the old one leaves to the right. */
	public static void slidePrevious(Context context, View in, View out, int duration) {
		slide(in, out, -1f, duration);
	}

	private static void slide(View in, View out, float from, int duration) {
		in.setVisibility(View.VISIBLE);
		// The incoming view starts one parent width to the side given by from (1 right, -1 left)
		// and ends in place; the outgoing one moves the same width the other way.
		start(in, new TranslateAnimation(Animation.RELATIVE_TO_PARENT, from, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0), duration);
		start(out, new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -from,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0), duration);
		out.setVisibility(View.GONE);
	}

	private static Animation center(float from, float to) {
		// Scales about the view's centre, from nothing to full size or back.
		return new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
	}

	private static void start(View view, Animation animation, int duration) {
		animation.setDuration(duration);
		view.startAnimation(animation);
	}
}

/*
 * Builds view animations and applies them to ViewFlipper switches. The single-animation methods
 * make horizontal slides that travel one full screen width, scale-ups and scale-downs about a
 * pixel pivot (some with a fade), and a scale that changes nothing. The flipper methods pair an
 * incoming and an outgoing animation, set both on the flipper and only then call showNext or
 * showPrevious. Overloads without a duration use the static duration, and the zoom flipper
 * overloads without a pivot use the screen centre.
 */
package cn.obrovel.android.constant.utils;

import android.content.Context;
import android.os.Build;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

public class AnimationUtil {

	/**
	 * Default length in milliseconds for every overload that takes no duration; it is read at call
	 * time, so assigning it changes every later animation.
	 */
	public static int duration = 300;

	static {
		// Build.VERSION.SDK holds the API level as a string; from API 14 on the default becomes
		// 500 ms, below it stays 300 ms.
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			duration = 500;
		}
	}

	public static Animation rightIn(Context context) {
		return rightIn(context, duration);
	}

	public static Animation leftOut(Context context) {
		return leftOut(context, duration);
	}

	public static Animation rightOut(Context context) {
		return rightOut(context, duration);
	}

	public static Animation leftIn(Context context) {
		return leftIn(context, duration);
	}

	public static Animation rightIn(Context context, int duration) {
		Animation rightInAnimation = null;

		// TranslateAnimation takes from and to offsets in pixels relative to the view's own place:
		// with a 1080-pixel-wide screen the view starts at x 1080, fully off the right edge, and
		// moves to 0.
		rightInAnimation = new TranslateAnimation(UnitUtil.getScreenWidth(context), 0, 0, 0);
		rightInAnimation.setDuration(duration);

		return rightInAnimation;
	}

	public static Animation leftOut(Context context, int duration) {
		Animation leftOutAnimation = null;

		// Moves from its place to one screen width left, leaving the screen entirely; rightOut and
		// leftIn mirror this.
		leftOutAnimation = new TranslateAnimation(0, 0 - UnitUtil.getScreenWidth(context), 0, 0);
		leftOutAnimation.setDuration(duration);
		return leftOutAnimation;
	}

	public static Animation rightOut(Context context, int duration) {
		Animation rightOutAnimation = null;

		rightOutAnimation = new TranslateAnimation(0, UnitUtil.getScreenWidth(context), 0, 0);
		rightOutAnimation.setDuration(duration);

		return rightOutAnimation;
	}

	public static Animation leftIn(Context context, int duration) {
		Animation leftInAnimation = null;

		leftInAnimation = new TranslateAnimation(0 - UnitUtil.getScreenWidth(context), 0, 0, 0);
		leftInAnimation.setDuration(duration);

		return leftInAnimation;
	}

	public static Animation enlarge(Context context, int duration, float pivotX, float pivotY) {
		Animation enlargeAnimation = null;

		// This ScaleAnimation constructor reads pivotX and pivotY as pixels within the view; the
		// view grows from 40% of its size to full size around that point.
		enlargeAnimation = new ScaleAnimation(0.4f, 1.0f, 0.4f, 1.0f, pivotX, pivotY);
		enlargeAnimation.setDuration(duration);

		return enlargeAnimation;
	}

	public static Animation narrow(Context context, int duration, float pivotX, float pivotY) {
		Animation narrowAnimation = null;

		narrowAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, pivotX, pivotY);
		narrowAnimation.setDuration(duration);

		return narrowAnimation;
	}

	public static Animation enlarge(Context context, int duration, float pivotX, float pivotY, float s) {
		AnimationSet animationSet = null;
		Animation enlargeAnimation = null;
		Animation alphaAnimation = null;

		// The true flag makes the scale and the fade share one interpolator, and setDuration on
		// the set is applied to both children, so they start and end together; with s 0.5 the view
		// grows from half size while fading in from transparent.
		animationSet = new AnimationSet(true);
		enlargeAnimation = new ScaleAnimation(s, 1.0f, s, 1.0f, pivotX, pivotY);
		alphaAnimation = new AlphaAnimation(0, 1.0f);
		animationSet.addAnimation(enlargeAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(duration);

		return animationSet;
	}

	public static Animation narrow(Context context, int duration, float pivotX, float pivotY, float s) {
		AnimationSet animationSet = null;
		Animation narrowAnimation = null;
		Animation alphaAnimation = null;

		animationSet = new AnimationSet(true);
		narrowAnimation = new ScaleAnimation(1.0f, s, 1.0f, s, pivotX, pivotY);
		alphaAnimation = new AlphaAnimation(1.0f, 0);
		animationSet.addAnimation(narrowAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(duration);

		return animationSet;
	}

	public static Animation constant(Context context, int duration) {
		Animation constant = null;

		// Scales 1 to 1, so the view neither moves nor changes; it holds the other side of a flip
		// still for the same duration while its partner animates.
		constant = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, 0.5f);
		constant.setDuration(duration);

		return constant;
	}

	public static void flipperNextEnlarge(ViewFlipper flipper) {
		// Integer halves of the screen size in pixels, so a 1080 by 1920 screen gives a pivot at
		// 540, 960.
		flipperNextEnlarge(flipper, duration, UnitUtil.getScreenWidth(flipper.getContext()) / 2,
				UnitUtil.getScreenHeight(flipper.getContext()) / 2);
	}

	public static void flipperNextEnlarge(ViewFlipper flipper, float pivotX, float pivotY) {
		flipperNextEnlarge(flipper, duration, pivotX, pivotY);
	}

	public static void flipperNextEnlarge(ViewFlipper flipper, int duration, float pivotX, float pivotY) {
		flipper.setInAnimation(enlarge(flipper.getContext(), duration, pivotX, pivotY));
		flipper.setOutAnimation(constant(flipper.getContext(), duration));
		// The animations must be set before the switch, since the flipper uses whatever animations
		// it holds when showNext runs.
		flipper.showNext();
	}

	public static void flipperNextEnlarge(ViewFlipper flipper, int duration, float pivotX, float pivotY, float s) {
		flipper.setInAnimation(enlarge(flipper.getContext(), duration, pivotX, pivotY, s));
		flipper.setOutAnimation(constant(flipper.getContext(), duration));
		flipper.showNext();
	}

	public static void flipperPreviousNarrow(ViewFlipper flipper) {
		flipperPreviousNarrow(flipper, duration, UnitUtil.getScreenWidth(flipper.getContext()) / 2,
				UnitUtil.getScreenHeight(flipper.getContext()) / 2);
	}

	public static void flipperPreviousNarrow(ViewFlipper flipper, float pivotX, float pivotY) {
		flipperPreviousNarrow(flipper, duration, pivotX, pivotY);
	}

	public static void flipperPreviousNarrow(ViewFlipper flipper, int duration, float pivotX, float pivotY) {
		// The incoming view stays still while the outgoing one shrinks to nothing toward the
		// pivot, the reverse of flipperNextEnlarge.
		flipper.setInAnimation(constant(flipper.getContext(), duration));
		flipper.setOutAnimation(narrow(flipper.getContext(), duration, pivotX, pivotY));
		flipper.showPrevious();
	}

	public static void flipperPreviousNarrow(ViewFlipper flipper, int duration, float pivotX, float pivotY, float s) {
		flipper.setInAnimation(constant(flipper.getContext(), duration));
		flipper.setOutAnimation(narrow(flipper.getContext(), duration, pivotX, pivotY, s));
		flipper.showPrevious();
	}

	public static void flipperLeftNext(ViewFlipper flipper) {
		flipperLeftNext(flipper, duration);
	}

	public static void flipperLeftNext(ViewFlipper flipper, int duration) {
		// Advances to the next child but with the motion of flipperPrevious: the new view enters
		// from the left and the old one leaves to the right.
		flipper.setInAnimation(leftIn(flipper.getContext(), duration));
		flipper.setOutAnimation(rightOut(flipper.getContext(), duration));
		flipper.showNext();
	}

	public static void flipperNext(ViewFlipper flipper) {
		flipperNext(flipper, duration);
	}

	public static void flipperNext(ViewFlipper flipper, int duration) {
		LinearInterpolator linearInterpolator = null;
		Animation rightIn = null;
		Animation leftOut = null;

		// A linear interpolator on both halves keeps their speed equal and constant, so the
		// incoming and outgoing views stay edge to edge as they slide.
		linearInterpolator = new LinearInterpolator();
		rightIn = rightIn(flipper.getContext(), duration);
		leftOut = leftOut(flipper.getContext(), duration);
		rightIn.setInterpolator(linearInterpolator);
		leftOut.setInterpolator(linearInterpolator);

		flipper.setInAnimation(rightIn);
		flipper.setOutAnimation(leftOut);
		flipper.showNext();
	}

	public static void flipperPrevious(ViewFlipper flipper) {
		flipperPrevious(flipper, duration);
	}

	public static void flipperPrevious(ViewFlipper flipper, int duration) {
		LinearInterpolator linearInterpolator = null;
		Animation leftIn = null;
		Animation rightOut = null;

		linearInterpolator = new LinearInterpolator();
		leftIn = leftIn(flipper.getContext(), duration);
		rightOut = rightOut(flipper.getContext(), duration);
		leftIn.setInterpolator(linearInterpolator);
		rightOut.setInterpolator(linearInterpolator);

		flipper.setInAnimation(leftIn);
		flipper.setOutAnimation(rightOut);
		flipper.showPrevious();
	}

}

/*
 * Routes every touch on the flipper into a GestureDetector. Its fling handler moves at most one
 * page per fling. After each fling it shows the done button only while the last page is displayed.
 */
package cn.obrovel.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * 引导页: the first run's guide. Its pictures are turned over with a fling; the done button on
 * the last one opens the main screen (Main has already finished).
 */
public class Index extends BaseActivity {

	private ViewFlipper guidePages;
	private View doneButton;
	private GestureDetector gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		guidePages = (ViewFlipper) findViewById(R.id.guidePages);
		doneButton = findViewById(R.id.wancheng_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// MainActivity is started first, then this screen finishes, so the guide does not
				// stay behind it.
				startActivity(new Intent(Index.this, MainActivity.class));
				finish();
			}
		});
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true claims the touch at its start; otherwise the detector would not
				// receive the following events and onFling would never fire.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A leftward fling (negative X velocity) goes forward and a rightward one goes
				// back. The bounds checks stop the flipper from wrapping: with four pages, a left
				// fling on index 3 changes nothing.
				if (velocityX < 0 && guidePages.getDisplayedChild() < guidePages.getChildCount() - 1) {
					guidePages.showNext();
				} else if (velocityX > 0 && guidePages.getDisplayedChild() > 0) {
					guidePages.showPrevious();
				}
				boolean last = guidePages.getDisplayedChild() == guidePages.getChildCount() - 1;
				doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
				return true;
			}
		});
		guidePages.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
}

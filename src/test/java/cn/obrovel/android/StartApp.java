package cn.obrovel.android;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the backend stand-in and the app's launcher, Main, under
 * Robolectric, and shows each screen the user reaches: its texts on stdout, a screenshot in
 * target/. A first run goes through the guide to the main screen and its tabs; a later run goes
 * straight to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		Activity main = Phone.launch(Main.class);
		show(main, "start-1-splash");
		Phone.pass(1600);
		Activity guide = Phone.next();
		show(guide, "start-2-guide");
		View pages = guide.findViewById(R.id.guidePages);
		Phone.swipe(pages, true);
		Phone.swipe(pages, true);
		show(guide, "start-3-guide-last");
		guide.findViewById(R.id.wancheng_button).performClick();
		Activity home = Phone.next();
		Phone.pass(100);
		show(home, "start-4-main");
		// Each tab, the outfits of the city the phone is in.
		System.setProperty("location.place", "北京市,北京市,朝阳区");
		int[] tabs = { R.id.idea, R.id.shopping, R.id.advice };
		// Screenshots are named by each tab's place in tabs, start-4-main-tab1 to tab3.
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			Phone.pass(2000);
			show(home, "start-4-main-tab" + (i + 1));
		}

		System.out.println("-- a later run --");
		// Without a new setUp, the state left by the first run decides this start.
		Phone.launch(Main.class);
		Phone.pass(1600);
		show(Phone.next(), "start-5-later-run-main");
	}

	private static void show(Activity screen, String name) throws Exception {
		Phone.pass(10);
		System.out.println("== " + screen.getClass().getSimpleName() + " (target/" + name + ".png) ==");
		System.out.print(Phone.texts(screen));
		Phone.screenshot(screen, name);
	}
}

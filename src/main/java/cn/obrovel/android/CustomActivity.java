/*
 * Activity that only runs the base onCreate and sets no content.
 */
package cn.obrovel.android;

import android.app.Activity;
import android.os.Bundle;

public class CustomActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

package cn.obrovel.android.constant.utils;

import android.app.Activity;
import android.os.Build;

/**
 * 跳转动画版本适应类
 *
 */
public class JumpAnimation {

/**
 * 版本适应跳转动画
 * 
 * @param c
 *            上下文
 * @param animationResId1
 *            当前页面动画效果
 * @param animationResId2
 *            下一页面动画效果
 */
	public static void animation02(Activity c, int animationResId1,
			int animationResId2) {
		// SDK holds the API level as a string, and the transition is applied only from ECLAIR (5)
		// on.
		int version = Integer.valueOf(Build.VERSION.SDK);
		if (version >= Build.VERSION_CODES.ECLAIR) {
			c.overridePendingTransition(animationResId1, animationResId2);
		}
	}

}

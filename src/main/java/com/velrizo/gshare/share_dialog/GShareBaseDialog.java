/*
 * Dialog base that reads the display metrics once, when constructed, and keeps the density and
 * screen width for subclasses.
 */
package com.velrizo.gshare.share_dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 分享面板的基类，提供屏幕密度与宽度。
 */
public class GShareBaseDialog extends Dialog {

	protected View mCreateView;// 面板的布局
	protected int mDensity;// 屏幕密度（倍数）
	protected int mScreenWidth;// 屏幕宽度（像素）

	public GShareBaseDialog(Context context) {
		super(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Density is rounded to a whole multiple and kept at least 1, so 1.5 gives 2 and 0.75
		// gives 1.
		mDensity = Math.max(1, Math.round(dm.density));
		mScreenWidth = dm.widthPixels;
	}
}

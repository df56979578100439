/*
 * TextView whose compound drawables are drawn at a fixed size: setBounds stores the size, and each
 * later setCompoundDrawables call applies it to every non-null drawable before passing them on.
 */
package com.velrizo.gshare.share_dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * 分享面板的条目，图标按setBounds给定的大小显示。
 */
public class GShareTextView extends TextView {

	private int mDrawableWidth = 0;
	private int mDrawableHeight = 0;

	public GShareTextView(Context context) {
		super(context);
	}

	/**
	 * setBounds:(设置之后传入的图标的大小). <br/>
	 * @param width  图标宽度
	 * @param height 图标高度
	 */
	public void setBounds(int width, int height) {
		mDrawableWidth = width;
		mDrawableHeight = height;
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// If either dimension is still 0 or negative, the drawables keep the bounds they already
		// have.
		if (mDrawableWidth > 0 && mDrawableHeight > 0) {
			for (Drawable drawable : new Drawable[] {left, top, right, bottom}) {
				if (drawable != null) {
					drawable.setBounds(0, 0, mDrawableWidth, mDrawableHeight);
				}
			}
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}
}

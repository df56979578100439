/*
 * Builds a bottom-anchored share picker dialog entirely in code. It has a "分享" header, rows of
 * icon-and-label cells laid out three per row from the parallel text and image-resource lists, and
 * a "取消" footer. The constructor builds the view tree into mCreateView, and onCreate later
 * installs it, so both lists must be supplied before construction. Tapping a cell shows a toast
 * with its label, closes the dialog and reports the position to the OnClickListener. Tapping
 * cancel first notifies the optional GShareDialogCancelListener, then closes the dialog.
 */
package com.velrizo.gshare.share_dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

public class GShareDialog extends GShareBaseDialog {

	private OnClickListener mListener;

	private List<String> mTexts = null;
	private List<Integer> mImgs = null;

	public GShareDialog(Context context, List<String> texts, List<Integer> imgs) {
		super(context);
		mTexts = texts;
		mImgs = imgs;
		// The view is built here rather than in onCreate, so texts must be non-null at
		// construction; a null list throws on size() in initView.
		mCreateView = initView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);// 点击窗口外不取消
		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow()
				.setBackgroundDrawableResource(android.R.color.transparent);
		this.setContentView(mCreateView);
		// Applied after the content is set, so the window ends up full screen width and pinned to
		// the bottom edge.
		setLayout();
	}

	/**
	 * 
	 * initView:(初始化布局). <br/>
	 * 
	 * @return
	 */
	private View initView() {
		int num = mTexts.size();
		int number = 3;// 每行的条目个数
		// 整体
		LinearLayout ll_main = new LinearLayout(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_main.setLayoutParams(params);
		ll_main.setBackgroundColor(Color.rgb(0, 0, 0));
		ll_main.setOrientation(LinearLayout.VERTICAL);
		// 上面的条目
		GShareTextView tv_alertTitle = new GShareTextView(getContext());
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 50 * mDensity);
		params.bottomMargin = 1;
		tv_alertTitle.setLayoutParams(params);
		tv_alertTitle.setText("分享");
		tv_alertTitle.setTextColor(Color.rgb(0, 0, 0));
		tv_alertTitle.setTextSize(16);
		tv_alertTitle.setGravity(Gravity.CENTER);
		tv_alertTitle.setBackgroundColor(Color.WHITE);
		ll_main.addView(tv_alertTitle);
		// 中间条目要显示的内容
		int i = 0;
		// Each outer pass adds one horizontal row, and the inner loop keeps advancing the shared
		// index i until row j is full or the list ends. With 7 items and 3 per row, row 0 holds
		// 0–2, row 1 holds 3–5 and row 2 holds item 6 alone. An empty list adds no rows.
		for (int j = 0; i < num; j++) {
			LinearLayout ll_self = new LinearLayout(getContext());
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
			ll_self.setLayoutParams(params);
			ll_self.setBackgroundColor(Color.WHITE);
			ll_self.setOrientation(LinearLayout.HORIZONTAL);
			ll_main.addView(ll_self);
			for (; i < (j + 1) * number && i < num; i++) {
				GShareTextView tv_content = new GShareTextView(getContext());
				// 每个条目平分屏幕宽度
				params = new LinearLayout.LayoutParams(mScreenWidth / number,
						LinearLayout.LayoutParams.MATCH_PARENT);
				params.topMargin = 10 * mDensity;
				params.bottomMargin = 10 * mDensity;
				tv_content.setLayoutParams(params);
				tv_content.setBounds(50, 50);
				// The image is looked up by the text index, so mImgs needs at least as many
				// entries as mTexts or get(i) throws IndexOutOfBoundsException.
				Drawable drawable = getContext().getResources().getDrawable(
						mImgs.get(i));
				tv_content.setCompoundDrawablesWithIntrinsicBounds(null,
						drawable, null, null);
				tv_content.setText(mTexts.get(i));
				tv_content.setGravity(Gravity.CENTER);
				// Each cell gets its own listener capturing its position, so the position reported
				// later is the cell's index in mTexts.
				MyOnClickListener listener = new MyOnClickListener(i);
				tv_content.setOnClickListener(listener);
				ll_self.addView(tv_content);
			}
		}
		// 下面的条目
		GShareTextView tv_cancel = new GShareTextView(getContext());
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 50 * mDensity);
		params.topMargin = 1;
		tv_cancel.setLayoutParams(params);
		tv_cancel.setText("取消");
		tv_cancel.setTextColor(Color.rgb(0, 0, 0));
		tv_cancel.setTextSize(16);
		tv_cancel.setGravity(Gravity.CENTER);
		tv_cancel.setBackgroundColor(Color.WHITE);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel listener is optional, and cancel() runs whether or not one is set.
				if (m_dialogCancelListener != null) {
					m_dialogCancelListener.onClickCancel();   //取消对话框的多媒体列表响应外部的事件
					m_dialogCancelListener.saveFile();   //是否删除图片文件
				}
				cancel();                        //取消对话框
			}
		});
		ll_main.addView(tv_cancel);
		return ll_main;
	}

	private GShareDialogCancelListener m_dialogCancelListener;

	public void SetDialogCancelListener(GShareDialogCancelListener cancelListener){
		m_dialogCancelListener = cancelListener;
	}

	public class MyOnClickListener implements View.OnClickListener {

		/**
		 * The debounce window is tracked per listener instance, so it limits repeat taps on one
		 * cell, not taps across different cells.
		 */
		public static final int MIN_CLICK_DELAY_TIME = 1000;
		private long lastClickTime = 0;
		private int mPosition = 0;

		public MyOnClickListener(int position) {
			this.mPosition = position;
		}

		@Override
		public void onClick(View v) {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// The first tap always passes because lastClickTime starts at 0. A second tap on the
			// same cell 600 ms later is ignored, while one after 1200 ms is handled.
			if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
				lastClickTime = currentTime;
				Toast.makeText(getContext(), mTexts.get(mPosition),Toast.LENGTH_SHORT).show();
				// The dialog is cancelled before the callback runs, so the callback sees it
				// already closed.
				cancel();
				if (mListener != null) {
					mListener.OnClick(v, mPosition);
				}
			}
		}

	}

	/**
	 * setOnClickListener:(设置条目点击监听器). <br/>
	 * @param listener
	 * void
	 */
	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	/**
	 * OnClickListener: <br/>
	 */
	public interface OnClickListener {
		/**
		 * 
		 * OnClick:(点击事件). <br/>
		 * @param v
		 * @param position
		 * void
		 */
		void OnClick(View v, int position);
	}

	public interface GShareDialogCancelListener{
		void onClickCancel();
		void saveFile();
	}

	/**
	 * setLayout:(对Dialog的设置). <br/>
	 * void
	 */
	private void setLayout() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = mScreenWidth;
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		getWindow().setAttributes(params);
	}

}

/*
 * Provides a toolbar that inflates the common_header layout as its content, stretches it across
 * the title bar and removes the side insets. Inside an Activity on API 19 or later, it also turns
 * on status-bar tinting. After inflation it looks up the title, subtitle, segment group and two
 * buttons among its own children. It then routes taps on the left and right buttons to a single
 * PFHeaderListener. All three constructors funnel into init, whose order of steps must hold:
 * inflate, add, find views, then attach listeners.
 */
package com.jalritec.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.jalritec.common.HandyTextView;
import com.jalritec.common.ScrollingTextView;
import com.zennerel.pianopk.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

@SuppressLint("NewApi")
public class PFHeader extends Toolbar implements View.OnClickListener {

	public Button getmLeftBtn() {
		return mLeftBtn;
	}

	public Button getmRightBtn() {
		return mRightBtn;
	}

	private LayoutInflater mInflater;
	private View mHeader;
	private HandyTextView mHtvSubTitle;
	private LinearLayout mLayoutTitle;
	private ScrollingTextView mStvTitle;  
	private Button mLeftBtn;
	private Button mRightBtn;
	public RadioGroup segmentText;  //中间的segment buttons
	/**
	 * Stays null until setListener is called; button taps are silently ignored while it is null.
	 */
	private PFHeaderListener listener;

	public interface PFHeaderListener {
		public void onLeftClicked();

		public void onRightClicked();
	}

	public PFHeader(Context context) {
		super(context);
		init(context);
	}

	public PFHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PFHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The header is inflated without a parent, so the layout params are built here rather than
	 * taken from the XML root.
	 */
	public void init(Context context) {
		mInflater = LayoutInflater.from(context);
		mHeader = mInflater.inflate(R.layout.common_header, null);
		
		//设置高度为-1则是铺满整个title bar
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT); 
		if (context instanceof Activity) {
			// Only an Activity context yields a display, so only then is the width fixed to the
			// display width in pixels; any other context keeps MATCH_PARENT.
			params.width =((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getWidth();
		}
		mHeader.setLayoutParams(params);
		// Must come before initViews, because the findViewById lookups search this toolbar's
		// children and would return null otherwise.
		addView(mHeader);
		
		//设置title bar 两边的margin为0
		setContentInsetsAbsolute(0, 0);
		// Tinting needs both an Activity to wrap and API 19 or above; otherwise the status bar is
		// left as it is.
		if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager((Activity) context);
			tintManager.setStatusBarTintEnabled(true);
		}

		// initEvents dereferences the buttons found by initViews, so swapping these two calls
		// would throw a NullPointerException.
		initViews();
		initEvents();
	}

	private void initEvents() {
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
	}

	private void initViews() {
		mStvTitle = (ScrollingTextView) findViewById(R.id.header_stv_title);
		mHtvSubTitle = (HandyTextView) findViewById(R.id.header_htv_subtitle);
		mLayoutTitle = (LinearLayout) findViewById(R.id.header_layout_title);
		mLeftBtn = (Button) findViewById(R.id.head_button_left);
		mRightBtn = (Button) findViewById(R.id.head_button_right);
		segmentText = (RadioGroup) findViewById(R.id.segment_text);
	}
	
	/**
	 * A null argument hides that view; a non-null one sets the text but does not make a previously
	 * hidden view visible again. An empty string still counts as non-null and shows blank.
	 */
	public void setDefaultTitle(CharSequence text, CharSequence subText) {
		if(text != null) {
			mStvTitle.setText(text);
		} else {
			mStvTitle.setVisibility(View.GONE);
		}

		if(subText != null) {
			mHtvSubTitle.setText(subText);
		} else {
			mHtvSubTitle.setVisibility(View.GONE);
		}
	}

	public void setLeftButtonSrc(int resId) {
	    Drawable drawable = getResources().getDrawable(resId);
	    // Resizes the button to the drawable's intrinsic pixel size, so a 48×48 image gives a
	    // 48×48 button, and replaces any size set in the layout.
	    mLeftBtn.setLayoutParams(new LinearLayout.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
		mLeftBtn.setBackgroundDrawable(drawable);
	}
   public void setRightButtonSrc(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        mRightBtn.setLayoutParams(new LinearLayout.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        mRightBtn.setBackgroundDrawable(drawable);
    }
	public void setListener(PFHeaderListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the two header buttons register this listener; any other id falls to default and does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_button_left:
			if (listener != null) {
				listener.onLeftClicked();
			}
			break;
		case R.id.head_button_right:
			if (listener != null) {
				listener.onRightClicked();
			}
			break;

		default:
			break;
		}
	}
}

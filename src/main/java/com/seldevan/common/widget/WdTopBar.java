package com.seldevan.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevan.common.R;

/**
 * A screen's top bar: back on the left (it finishes the screen unless replaced), an optional left
 * text button, the title, an optional course link, and on the right a text button and an "Add"
 * button. The title may come from the layout's android:text.
 */
public class WdTopBar extends LinearLayout {
	private static final String NS_ANDROID = "http://schemas.android.com/apk/res/android";

	private final View _vBack;
	private final TextView _tvLeft;
	private final TextView _tvTitle;
	private final WdCourse _wc;
	private final TextView _tvRight;
	private final View _ivRight;

	public WdTopBar(Context context) {
		this(context, null);
	}

	public WdTopBar(final Context context, AttributeSet attrs) {
		super(context, attrs);
		View v = LayoutInflater.from(context).inflate(R.layout.wd_top_bar, this, true);
		_vBack = v.findViewById(R.id.wtb_back);
		_tvLeft = (TextView) v.findViewById(R.id.wtb_tv_left);
		_tvTitle = (TextView) v.findViewById(R.id.wtb_tv_title);
		_wc = (WdCourse) v.findViewById(R.id.wtb_course);
		_tvRight = (TextView) v.findViewById(R.id.wtb_tv_right);
		_ivRight = v.findViewById(R.id.wtb_iv_right);
		_vBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof Activity) {
					((Activity) context).onBackPressed();
				}
			}
		});
		if (attrs != null) {
			int title = attrs.getAttributeResourceValue(NS_ANDROID, "text", 0);
			if (title != 0) {
				_tvTitle.setText(title);
			} else if (attrs.getAttributeValue(NS_ANDROID, "text") != null) {
				_tvTitle.setText(attrs.getAttributeValue(NS_ANDROID, "text"));
			}
			// the right text button of a screen that only sets its action: bbgText2 in the layout
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.bbg);
			String right = a.getString(R.styleable.bbg_bbgText2);
			a.recycle();
			if (right != null) {
				_tvRight.setText(right);
				_tvRight.setVisibility(VISIBLE);
			}
		}
	}

	public void setText(int resId) {
		_tvTitle.setText(resId);
	}

	public void setText(CharSequence title) {
		_tvTitle.setText(title);
	}

	public void setText(int resId, OnClickListener l) {
		setText(resId);
		setOnClickListenerTitle(l);
	}

	public void setOnClickListenerTitle(OnClickListener l) {
		_tvTitle.setOnClickListener(l);
	}

	/** Hides back, for a screen that is the first one shown. */
	public void setGoneBack() {
		_vBack.setVisibility(GONE);
	}

	public void setOnClickListenerBack(OnClickListener l) {
		_vBack.setOnClickListener(l);
	}

	/** Shows the left text button with the given text and action. */
	public void setTextLeft(int resId, OnClickListener l) {
		_tvLeft.setText(resId);
		_tvLeft.setOnClickListener(l);
		_tvLeft.setVisibility(VISIBLE);
	}

	public void setVisibilityLeftTv(int visibility) {
		_tvLeft.setVisibility(visibility);
	}

	/** Shows the right text button with the given text and action. */
	public void setTextRight(int resId, OnClickListener l) {
		_tvRight.setText(resId);
		_tvRight.setOnClickListener(l);
		_tvRight.setVisibility(VISIBLE);
	}

	public void setVisibilityRightTv(int visibility) {
		_tvRight.setVisibility(visibility);
	}

	/** Gives the right text button its action and shows it; with no text from the layout it reads "Confirm". */
	public void setOnClickListenerRight(OnClickListener l) {
		if (_tvRight.length() == 0) {
			_tvRight.setText(R.string.confirm);
		}
		_tvRight.setOnClickListener(l);
		_tvRight.setVisibility(VISIBLE);
	}

	/** Shows the right "Add" button and gives it the action. */
	public void setOnClickListenerRightIv(OnClickListener l) {
		_ivRight.setOnClickListener(l);
		_ivRight.setVisibility(VISIBLE);
	}

	/** Shows the link to the course video of the given tag. */
	public void setCourse(int course) {
		_wc.setTag(course);
		_wc.setVisibility(VISIBLE);
	}
}

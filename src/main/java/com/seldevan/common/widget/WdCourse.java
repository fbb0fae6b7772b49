package com.seldevan.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.seldevan.common.util.BbgConfigCommon;

/**
 * A link to a course video. The course tag is held in the view's tag (an Integer, or a String of
 * digits); a tap opens that video.
 */
public class WdCourse extends TextView {

	public WdCourse(Context context) {
		this(context, null);
	}

	public WdCourse(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int course = getCourse();
				if (course > 0) {
					BbgConfigCommon.getIns().openVideo(getContext(), course);
				}
			}
		});
	}

	/** The course tag, read from the view's tag; 0 when none is set. */
	public int getCourse() {
		Object tag = getTag();
		if (tag instanceof Integer) {
			return (Integer) tag;
		}
		if (tag != null) {
			try {
				return Integer.parseInt(tag.toString().trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}

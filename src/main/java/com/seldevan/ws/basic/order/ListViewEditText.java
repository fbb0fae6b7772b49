/*
 * On each touch the field takes focus if it lacks it and asks its parent to stop intercepting the
 * touch stream, so an enclosing scrolling list does not take over the gesture while the field is
 * edited.
 */
package com.seldevan.ws.basic.order;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ListViewEditText extends AppCompatEditText {
    public ListViewEditText(Context context) {
        super(context);
    }

    public ListViewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isFocused() == false) {
            requestFocus();
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}

// Stand-in for the dhroid library's pull-to-refresh container (net.duohuo.dhroid.view.PullToRefreshBase), written from its callers.
package net.duohuo.dhroid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical container around a refreshable view. Pulling down when that view shows its top
 * (mode bit 1), or up when it shows its end (mode bit 2), past a threshold and letting go starts a
 * refresh: the header or footer says so and the listener's onRefresh gets the direction (1 from
 * the top, 2 from the bottom). A new pull is refused until {@link #onRefreshComplete()}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public static final int MODE_PULL_DOWN_TO_REFRESH = 1;
	public static final int MODE_PULL_UP_TO_REFRESH = 2;

	public interface OnRefreshListener {
		void onRefresh(int direction);
	}

	private final int mode;
	private final T refreshableView;
	private final TextView header, footer;
	private final int touchSlop, threshold;
	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY;
	private int pulling; // 0, or the direction of the pull under way

	public PullToRefreshBase(Context context) {
		this(context, MODE_PULL_DOWN_TO_REFRESH);
	}

	public PullToRefreshBase(Context context, int mode) {
		this(context, null, mode);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		this(context, attrs, MODE_PULL_DOWN_TO_REFRESH);
	}

	private PullToRefreshBase(Context context, AttributeSet attrs, int mode) {
		super(context, attrs);
		this.mode = mode;
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = label(context);
		footer = label(context);
		refreshableView = createRefreshableView(context, attrs);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static TextView label(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setVisibility(GONE);
		return tv;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its first row, so a pull down may start. */
	protected abstract boolean isReadyForPullDown();

	/** Whether the refreshable view shows its last row, so a pull up may start. */
	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	/** Ends the refresh under way and hides its header or footer. */
	public void onRefreshComplete() {
		refreshing = false;
		pulling = 0;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		follow(ev);
		return pulling != 0;
	}

	/** Notes where a touch starts and whether a move from there starts a pull. */
	private void follow(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			if (pulling != 0) {
				break;
			}
			if (dy > touchSlop && (mode & MODE_PULL_DOWN_TO_REFRESH) != 0 && isReadyForPullDown()) {
				pulling = MODE_PULL_DOWN_TO_REFRESH;
			} else if (-dy > touchSlop && (mode & MODE_PULL_UP_TO_REFRESH) != 0 && isReadyForPullUp()) {
				pulling = MODE_PULL_UP_TO_REFRESH;
			}
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		if (pulling == 0) {
			// Touches that no child takes come here from the start; they may start a pull too.
			follow(ev);
			return true;
		}
		float distance = Math.abs(ev.getY() - downY);
		TextView label = pulling == MODE_PULL_DOWN_TO_REFRESH ? header : footer;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			label.setVisibility(VISIBLE);
			label.setText(distance > threshold ? "Release to refresh" : "Pull to refresh");
			return true;
		case MotionEvent.ACTION_UP:
			if (distance > threshold) {
				refreshing = true;
				label.setVisibility(VISIBLE);
				label.setText("Loading…");
				if (listener != null) {
					listener.onRefresh(pulling);
				}
			} else {
				onRefreshComplete();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			onRefreshComplete();
			return true;
		}
		return true;
	}
}

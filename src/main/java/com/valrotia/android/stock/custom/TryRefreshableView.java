package com.valrotia.android.stock.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrotia.android.stock.ListState;

import ph.com.utrade.stock.R;

/**
 * Pages the quote list by pulling its scroll view past an end: pulling down at the top asks for
 * the previous page, pulling up at the bottom for the next one. The owner sets the child views and
 * total, the number of records, and handles onRefresh while topState or bottomState is
 * RELEASE_TO_REFRESH, then calls resetState. Pages hold PAGE_SIZE records; the page shown is
 * ListState.pageIndex, so there is no pull before the first page or past the last. The scroll
 * view is the layout's ScrollView child unless the owner sets another.
 */
public class TryRefreshableView extends LinearLayout {

	public interface RefreshListener {
		public void onRefresh();
	}

	public static final int DONE = 0;
	public static final int PULL_TO_REFRESH = 2;
	public static final int RELEASE_TO_REFRESH = 4;
	static final int PAGE_SIZE = 20;

	public View footerView;
	public ImageView arrowImageView;
	public ProgressBar progressBar;
	public ScrollView scrollView;
	public TextView footerText;
	public TextView footerCount;
	public TextView totalCount;
	public int total;
	public int topState = DONE;
	public int bottomState = DONE;

	private RefreshListener refreshListener;
	private float downY;
	private boolean pullingTop;
	private boolean pullingBottom;
	private final int touchSlop;
	/** Pull distance, after halving the finger's travel, that arms the refresh. */
	private final int releaseDistance;

	public TryRefreshableView(Context context) {
		this(context, null);
	}

	public TryRefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		releaseDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The scroll view inside the layout, unless the owner sets another.
		for (int i = 0; i < getChildCount() && scrollView == null; i++) {
			if (getChildAt(i) instanceof ScrollView) {
				scrollView = (ScrollView) getChildAt(i);
			}
		}
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	boolean canPullTop() {
		return ListState.pageIndex > 0;
	}

	boolean canPullBottom() {
		return (ListState.pageIndex + 1) * PAGE_SIZE < total;
	}

	private boolean atTop() {
		return scrollView == null || scrollView.getScrollY() <= 0;
	}

	private boolean atBottom() {
		if (scrollView == null || scrollView.getChildCount() == 0) {
			return true;
		}
		return scrollView.getScrollY() + scrollView.getHeight() >= scrollView.getChildAt(0).getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			pullingTop = false;
			pullingBottom = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - downY;
			if (dy > touchSlop && atTop() && canPullTop()) {
				pullingTop = true;
			} else if (-dy > touchSlop && atBottom() && canPullBottom()) {
				pullingBottom = true;
			}
			return pullingTop || pullingBottom;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!pullingTop && !pullingBottom) {
			return event.getAction() == MotionEvent.ACTION_DOWN;
		}
		float distance = Math.abs(event.getY() - downY) / 2;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int state = distance >= releaseDistance ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
			if (pullingTop) {
				topState = state;
			} else {
				bottomState = state;
				showFooter(state);
			}
			if (scrollView != null) {
				scrollView.setTranslationY(pullingTop ? distance : -distance);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pullingTop = false;
			pullingBottom = false;
			if (event.getAction() == MotionEvent.ACTION_UP
					&& (topState == RELEASE_TO_REFRESH || bottomState == RELEASE_TO_REFRESH) && refreshListener != null) {
				refreshListener.onRefresh();
			} else {
				resetState();
			}
			return true;
		}
		return true;
	}

	private void showFooter(int state) {
		if (footerView != null) {
			footerView.setVisibility(View.VISIBLE);
		}
		if (footerText != null) {
			footerText.setText(state == RELEASE_TO_REFRESH ? R.string.pull_refresh_release_next : R.string.pull_refresh_pull_next);
		}
		if (arrowImageView != null) {
			arrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		}
	}

	/** Back to rest: no pull armed, the list in place, the footer's pull hint back to its first text. */
	public void resetState() {
		topState = DONE;
		bottomState = DONE;
		if (scrollView != null) {
			scrollView.setTranslationY(0);
		}
		if (arrowImageView != null) {
			arrowImageView.setRotation(0);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		if (footerText != null) {
			footerText.setText(R.string.pull_refresh_pull_next);
		}
	}
}

/*
 * Extends ListView so that a downward drag at the top opens a header, and releasing it past its
 * full height starts a refresh. An upward drag with the footer in sight, or a tap on the footer,
 * starts a load of more rows. Touch moves resize the header's content through setHeaderHeight,
 * which also sets the arrow, spinner and hint for the pull, release or refreshing state. The
 * refreshing and loading flags block a second start until the owner calls stopRefresh or
 * stopLoadMore. The listener hears onRefresh and onLoadMore.
 */
package com.cyromex.ct.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyromex.ct.R;

/**
 * A ListView with a pull-to-refresh header and a load-more footer. The header is the list's only
 * header view and the footer its only footer view, both not selectable, so item ids stay the
 * adapter's own and a tap on them gives no item click.
 */
public class XListView extends ListView {

	/**
	 * Each start sets a flag that stays set until the owner calls stopRefresh or stopLoadMore;
	 * until then no second callback of that kind fires.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Damps finger travel: a 90-pixel downward drag grows the header by 50 pixels.
	 */
	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener listener;
	/**
	 * Raw y of the last touch event; -1 means no gesture is under way, and the next event seeds
	 * it.
	 */
	private float lastY = -1;

	private View headerContent;
	private View headerText;
	private TextView headerHint;
	private TextView headerTime;
	private View headerArrow;
	private View headerProgress;
	/**
	 * Full content height as declared in the layout; a header opened beyond it arms a refresh on
	 * release.
	 */
	private int headerHeight;
	private boolean refreshEnable = true;
	private boolean refreshing = false;

	private View footerView;
	private View footerContent;
	private TextView footerHint;
	private View footerProgress;
	private boolean loadEnable = false;
	private boolean loading = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerText = header.findViewById(R.id.xlistview_header_text);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// The content's height from the layout is the full height; it starts folded away.
		headerHeight = headerContent.getLayoutParams().height;
		// Must come after the read above, since it overwrites the same layout params with 0.
		setHeaderHeight(0);
		addHeaderView(header, null, false);

		footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
		OnClickListener loadMore = new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		};
		// The same listener goes on the row and on its content, so a tap on either tries a load;
		// startLoadMore drops it unless loading is enabled and idle.
		footerView.setOnClickListener(loadMore);
		footerContent.setOnClickListener(loadMore);
		addFooterView(footerView, null, false);
		// Starts with the footer content gone while the footer row itself stays in the list, so
		// the footer remains the last position.
		setPullLoadEnable(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnable = enable;
		// INVISIBLE keeps the header text's space, so the layout does not shift when refresh is
		// toggled.
		headerText.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnable = enable;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		// Re-enabling puts the footer back to its hint in case it was left showing the spinner.
		if (enable)
			setFooterLoading(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void stopRefresh() {
		// The guard keeps a call made while no refresh runs from folding a header the user is
		// still pulling.
		if (refreshing) {
			// Cleared before setHeaderHeight so that it draws the arrow and normal hint rather
			// than the spinner.
			refreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (loading) {
			loading = false;
			setFooterLoading(false);
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds lastY when a gesture's first event is not ACTION_DOWN, so that event's dy is 0.
		if (lastY == -1)
			lastY = ev.getRawY();

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int height = headerContent.getLayoutParams().height;
			// The header row is position 0, so this holds only with the list at its top. height >
			// 0 lets an upward drag shrink an open header, while a closed one opens only on a
			// downward drag.
			if (refreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
				// Pulling down at the top opens the header.
				setHeaderHeight((int) (height + dy / PULL_RATIO));
				// Pins the list to its first position while the header grows.
				setSelection(0);
			} else if (dy < 0 && getLastVisiblePosition() == getCount() - 1) {
				// Dragging up with the footer in sight loads the next page.
				startLoadMore();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Reset so the next gesture measures from its own first event.
			lastY = -1;
			if (refreshEnable && !refreshing && headerContent.getLayoutParams().height > 0) {
				// Released past the full height: refresh; otherwise the header folds away.
				if (headerContent.getLayoutParams().height > headerHeight) {
					// Set before setHeaderHeight so that the header shows the spinner and loading
					// hint.
					refreshing = true;
					setHeaderHeight(headerHeight);
					if (listener != null)
						listener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		// Every upward move with the footer visible calls this; only the first one while idle
		// starts a load.
		if (!loadEnable || loading)
			return;
		loading = true;
		setFooterLoading(true);
		if (listener != null)
			listener.onLoadMore();
	}

	private void setFooterLoading(boolean on) {
		footerProgress.setVisibility(on ? View.VISIBLE : View.GONE);
		footerHint.setVisibility(on ? View.GONE : View.VISIBLE);
	}

	/**
	 * Sets how much of the header shows and its state: pull (normal), release (past full height) or
	 * refreshing.
	 */
	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		// Upward drags can compute a negative height; it is clamped to 0.
		lp.height = Math.max(height, 0);
		headerContent.setLayoutParams(lp);

		headerArrow.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
		headerProgress.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
		if (refreshing) {
			headerHint.setText(R.string.xlistview_header_hint_loading);
		} else if (lp.height > headerHeight) {
			headerHint.setText(R.string.xlistview_header_hint_ready);
			headerArrow.setRotation(180);
		} else {
			headerHint.setText(R.string.xlistview_header_hint_normal);
			headerArrow.setRotation(0);
		}
	}
}

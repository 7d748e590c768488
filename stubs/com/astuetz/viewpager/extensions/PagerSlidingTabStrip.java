// Stand-in for a PagerSlidingTabStrip with custom tab views; see the class comment and README.md.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for a PagerSlidingTabStrip with custom tab views (the served 1.0.1 lacks these
 * members): a horizontal strip whose first child is a LinearLayout holding one tab view per page,
 * with an indicator under the current page's tab. The host forwards the pager's events to the
 * custom* methods; the strip rebuilds its tabs when the adapter's data changes.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	public interface TabCustomViewProvider {
		View getPageTabCustomView(int position);
	}

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private ViewPager pager;
	private PagerAdapter observedAdapter;
	private int tabBackgroundResId;
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;

	private final DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
		indicatorPaint.setColor(0xFF666666);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		if (observedAdapter != null)
			observedAdapter.unregisterDataSetObserver(adapterObserver);
		observedAdapter = pager.getAdapter();
		if (observedAdapter != null)
			observedAdapter.registerDataSetObserver(adapterObserver);
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager != null ? pager.getAdapter() : null;
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			View tab = null;
			if (adapter instanceof TabCustomViewProvider)
				tab = ((TabCustomViewProvider) adapter).getPageTabCustomView(i);
			if (tab == null) {
				TextView title = new TextView(getContext());
				title.setText(adapter.getPageTitle(i));
				tab = title;
			}
			if (tab.getParent() != null)
				((ViewGroup) tab.getParent()).removeView(tab);
			addTab(i, tab);
		}
		invalidate();
	}

	private void addTab(final int position, View tab) {
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});
		if (tabBackgroundResId != 0)
			tab.setBackgroundResource(tabBackgroundResId);
		tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
	}

	public void removeLastTab() {
		if (tabsContainer.getChildCount() > 0)
			tabsContainer.removeViewAt(tabsContainer.getChildCount() - 1);
	}

	public void setIndicatorColor(int indicatorColor) {
		indicatorPaint.setColor(indicatorColor);
		invalidate();
	}

	public void setTabBackground(int resId) {
		tabBackgroundResId = resId;
	}

	public void customPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPosition = position;
		currentPositionOffset = positionOffset;
		View tab = tabsContainer.getChildAt(position);
		if (tab != null)
			smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
		invalidate();
	}

	/**
	 * The host passes the selected page to one of these two and the scroll state to the other;
	 * both settle the indicator on the pager's current page.
	 */
	public void customPageSelected(int value) {
		settle();
	}

	public void customPageScrollStateChanged(int value) {
		settle();
	}

	private void settle() {
		if (pager != null) {
			currentPosition = pager.getCurrentItem();
			currentPositionOffset = 0f;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab == null)
			return;
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		View nextTab = tabsContainer.getChildAt(currentPosition + 1);
		if (currentPositionOffset > 0f && nextTab != null) {
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		canvas.drawRect(lineLeft, getHeight() - indicatorHeight, lineRight, getHeight(), indicatorPaint);
	}
}

// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout; see the class comment and README.md.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;

/**
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (not served by any registry here): a
 * FrameLayout whose header shows at its top while it is refreshing.
 */
public class PullToRefreshLayout extends FrameLayout {

	private DefaultHeaderTransformer headerTransformer;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeaderTransformer(DefaultHeaderTransformer transformer) {
		headerTransformer = transformer;
		addView(transformer.getHeaderView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	public DefaultHeaderTransformer getHeaderTransformer() {
		return headerTransformer;
	}

	public void setRefreshing(boolean refreshing) {
		if (headerTransformer != null) {
			headerTransformer.getHeaderView().setVisibility(refreshing ? View.VISIBLE : View.GONE);
			headerTransformer.getHeaderView().bringToFront();
		}
	}
}

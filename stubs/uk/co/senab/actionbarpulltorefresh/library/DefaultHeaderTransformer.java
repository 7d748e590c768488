// Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer; see the class comment and README.md.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velriza.my5.R;

/**
 * Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer (not served by any registry
 * here): the header is a text view (id ptr_text) over an indeterminate progress bar.
 */
public class DefaultHeaderTransformer {

	private final LinearLayout headerView;
	private final ProgressBar progressBar;

	public DefaultHeaderTransformer(Context context) {
		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setId(R.id.ptr_text);
		headerView.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(true);
		headerView.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		headerView.setVisibility(View.GONE);
	}

	public View getHeaderView() {
		return headerView;
	}

	public void setProgressBarColor(int color) {
		progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
	}

	public void setProgressBarHeight(int height) {
		progressBar.getLayoutParams().height = height;
		progressBar.requestLayout();
	}
}

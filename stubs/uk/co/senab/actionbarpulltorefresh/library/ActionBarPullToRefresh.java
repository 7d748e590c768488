// Stand-in for ActionBar-PullToRefresh's setup wizard; see the class comment and README.md.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

/**
 * Stand-in for ActionBar-PullToRefresh's setup wizard (not served by any registry here).
 */
public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard(activity);
	}

	public static class SetupWizard {
		private final Activity activity;
		private ViewGroup viewGroupToInsertInto;

		private SetupWizard(Activity activity) {
			this.activity = activity;
		}

		public SetupWizard options(Options options) {
			return this;
		}

		/**
		 * At setup, the group's children move into the PullToRefreshLayout, which takes their place.
		 */
		public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
			viewGroupToInsertInto = viewGroup;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			if (viewGroupToInsertInto != null) {
				while (viewGroupToInsertInto.getChildCount() > 0) {
					View child = viewGroupToInsertInto.getChildAt(0);
					viewGroupToInsertInto.removeViewAt(0);
					layout.addView(child, child.getLayoutParams());
				}
				viewGroupToInsertInto.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
			layout.setHeaderTransformer(new DefaultHeaderTransformer(activity));
		}
	}
}

// Stand-in for ActionBar-PullToRefresh's Options; see the class comment and README.md.
package uk.co.senab.actionbarpulltorefresh.library;

/**
 * Stand-in for ActionBar-PullToRefresh's Options (not served by any registry here). The stand-in
 * has no pull gesture, so the scroll distance is taken and not kept.
 */
public class Options {

	public static Builder create() {
		return new Builder();
	}

	public static class Builder {
		private final Options options = new Options();

		public Builder scrollDistance(float scrollDistance) {
			return this;
		}

		public Options build() {
			return options;
		}
	}
}

// Stand-in for Google Analytics' Tracker; see the class comment and README.md.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (not served by any registry here): it keeps each hit it
 * is sent, with the screen name that was set.
 */
public class Tracker {

	public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> copy = new HashMap<String, String>(hit);
		if (screenName != null)
			copy.put("&cd", screenName);
		sent.add(copy);
	}
}

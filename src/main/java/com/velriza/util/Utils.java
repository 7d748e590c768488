package com.velriza.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

public class Utils {

	/**
	 * Stand-in: the app hides a key behind this transform, and the transform is not part of this
	 * build. It returns its text unchanged; it decodes nothing.
	 */
	public static String stringTransform(String text, int shift) {
		return text;
	}

	/**
	 * The device's line number, or "" when there is none or it may not be read.
	 */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm != null ? tm.getLine1Number() : null;
			return number != null ? number : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Joins the parts that are present, e.g. "Lyon, France".
	 */
	public static String getPlace(String city, String state, String country) {
		StringBuilder place = new StringBuilder();
		for (String part : new String[] { city, state, country }) {
			if (part != null && part.trim().length() > 0) {
				if (place.length() > 0)
					place.append(", ");
				place.append(part.trim());
			}
		}
		return place.toString();
	}

	/**
	 * datestamp is in seconds, as the backend sends it.
	 */
	public static String getDatestamp(Context context, long datestamp) {
		return RelativeTime.getRelativeTime(context, datestamp * 1000L, false);
	}

	public static Intent getShareIntent(String text, String subject, String chooserTitle) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return Intent.createChooser(intent, chooserTitle);
	}

	public static Intent getSendEmailIntent(String address, String subject) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		return intent;
	}

	/**
	 * Replaces the text's URL spans with ones drawn without an underline.
	 */
	public static void stripUnderlines(TextView textView) {
		if (!(textView.getText() instanceof Spannable))
			return;
		Spannable s = (Spannable) textView.getText();
		for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			s.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
		}
		textView.setText(s);
	}

	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}
}

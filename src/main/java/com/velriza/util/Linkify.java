package com.velriza.util;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.velriza.obj.Mentions;

import java.util.ArrayList;

public class Linkify {

	/**
	 * Makes web, e-mail and phone links as the mask says (android.text.util.Linkify's flags), and
	 * makes each mention's "@username" a link. The mention link opens no screen: profiles are not
	 * part of this app.
	 */
	public static void addLinks(TextView textView, int mask, ArrayList<Mentions> mentions, Context context) {
		android.text.util.Linkify.addLinks(textView, mask);
		if (mentions == null || mentions.isEmpty() || textView.getText() == null)
			return;
		Spannable text = Spannable.Factory.getInstance().newSpannable(textView.getText());
		String plain = text.toString();
		for (Mentions mention : mentions) {
			String tag = "@" + mention.getUsername();
			for (int start = plain.indexOf(tag); start >= 0; start = plain.indexOf(tag, start + tag.length()))
				text.setSpan(new MentionSpan(), start, start + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private static class MentionSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
		}
	}
}

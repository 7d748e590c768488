package com.velriza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of the comment rows. It keeps the typeface that its layout gives.
 */
public class TypefaceTextView extends TextView {

	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

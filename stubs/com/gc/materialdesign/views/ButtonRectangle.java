// Stand-in for MaterialDesignLibrary's ButtonRectangle; see the class comment and README.md.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for MaterialDesignLibrary's ButtonRectangle (not served by any registry here): a plain
 * button, which has the text, colour, enabled and click calls that the app makes.
 */
public class ButtonRectangle extends Button {

	public ButtonRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * A TextView subclass with no behaviour of its own, used as the offline bar.
 */
package com.dorteria.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The offline bar; its owner shows and hides it as connectivity changes. */
public class ViewByWatchConnectivity
	extends TextView
{
	/**
	 * The two-argument form is the constructor that layout inflation calls.
	 */
	public ViewByWatchConnectivity(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

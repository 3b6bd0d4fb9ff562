/*
 * Inflates a layout resource through the given inflater, passing root and the attach flag through
 * unchanged.
 */
package com.dorteria.android.client;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AndroidUtilsUI
{
	public static View requireInflate(LayoutInflater inflater, int layout, ViewGroup root,
			boolean attachToRoot) {
		return inflater.inflate(layout, root, attachToRoot);
	}
}

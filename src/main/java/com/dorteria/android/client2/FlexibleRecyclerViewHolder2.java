/*
 * Row view holder base whose only work is handing the row view to RecyclerView.ViewHolder.
 */
package com.dorteria.android.client2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FlexibleRecyclerViewHolder2<VH extends FlexibleRecyclerViewHolder2>
		extends RecyclerView.ViewHolder
{
	public FlexibleRecyclerViewHolder2(RecyclerSelectorInternal<VH> selector, View rowView) {
		super(rowView);
	}
}

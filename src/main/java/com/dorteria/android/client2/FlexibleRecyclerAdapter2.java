/*
 * RecyclerView adapter base that keeps its rows in a public list. It forwards view holder creation
 * and binding to two abstract methods and passes along an inflater built from the parent's
 * context.
 */
package com.dorteria.android.client2;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over itemList; subclasses create and bind the rows.
 */
public abstract class FlexibleRecyclerAdapter2<ADAPTER extends FlexibleRecyclerAdapter2, VH extends FlexibleRecyclerViewHolder2, T>
		extends RecyclerView.Adapter<VH>
		implements RecyclerSelectorInternal<VH>
{
	public List<T> itemList = new ArrayList<>();

	public FlexibleRecyclerAdapter2(String tag, FlexibleRecyclerView2.FlexibleRecyclerSelectionListener2<ADAPTER, VH, T> listener) {
	}

	/**
	 * Null when the position is out of range.
	 */
	public T getItem(int position) {
		return position < 0 || position >= itemList.size() ? null : itemList.get(position);
	}

	/**
	 * The list is taken as is, not copied. Later changes by the caller show only after another
	 * notify call.
	 */
	public void setItems(List<T> items) {
		itemList = items;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return itemList.size();
	}

	public void notifyDataSetInvalidated() {
		// Marks every row as changed without any structural change, so views rebind in place. This
		// assumes the item count has not changed since the last notify.
		notifyItemRangeChanged(0, getItemCount());
	}

	public abstract VH onCreateFlexibleViewHolder(ViewGroup parent, LayoutInflater inflater, int viewType);

	public abstract void onBindFlexibleViewHolder(VH holder, int position);

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		// The inflater comes from the parent's context, so rows use the theme of the list they sit
		// in.
		return onCreateFlexibleViewHolder(parent, LayoutInflater.from(parent.getContext()), viewType);
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		onBindFlexibleViewHolder(holder, position);
	}
}

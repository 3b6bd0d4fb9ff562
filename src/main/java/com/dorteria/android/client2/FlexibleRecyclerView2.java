/*
 * Holds only the empty selection listener type that the adapter's constructor accepts.
 */
package com.dorteria.android.client2;

public class FlexibleRecyclerView2 {
	public interface FlexibleRecyclerSelectionListener2<ADAPTER extends FlexibleRecyclerAdapter2, VH extends FlexibleRecyclerViewHolder2, T> {
	}
}

/*
 * Marker interface with no members, parameterized by a view-holder type.
 */
package com.dorteria.android.client2;

public interface RecyclerSelectorInternal<VH extends FlexibleRecyclerViewHolder2> {
}

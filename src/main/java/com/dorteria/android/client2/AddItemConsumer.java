/*
 * Lets a forEach over game items fill a list owned by the caller; the constructor stores the given
 * list itself, so the caller sees every append.
 */
package com.dorteria.android.client2;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Appends each item to the shared list through GameListFragment.addItem.
 */
public final class AddItemConsumer implements Consumer<GameItemEntity> {
    public final ArrayList<GameItemEntity> items;
	public AddItemConsumer(ArrayList<GameItemEntity> items){
		this.items = items;
	}

	@Override
	public final void accept(GameItemEntity item) {
		GameListFragment.addItem(this.items, item);
	}
}

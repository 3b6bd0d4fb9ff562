package com.dorteria.android.client2;

import j$.util.function.Consumer$_CC;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Appends each item to the shared list through GameListFragment.addItem. Input that is not a
 * GameItemEntity throws ClassCastException.
 */
public final class AddItemConsumer implements Consumer {
    public final ArrayList items;
	public AddItemConsumer(ArrayList items){
		this.items = items;
	}

	@Override
	public final void accept(Object obj) {
		GameListFragment.addItem(this.items, (GameItemEntity) obj);
	}

	@Override
	public final Consumer andThen(Consumer consumer) {
		// Runs this consumer, then the given one.
		return Consumer$_CC.$default$andThen(this, consumer);
	}
}

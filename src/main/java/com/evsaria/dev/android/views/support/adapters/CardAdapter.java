package com.evsaria.dev.android.views.support.adapters;

import com.evsaria.dev.android.views.cards.Card;

/**
 * What a card sees of the adapter that holds it.
 */
public interface CardAdapter {

    int size();

    Card get(int index);

    /**
     * Removes the given card, so a card can drop itself or others from its adapter.
     */
    void remove(Card card);
}

package com.evsaria.dev.android.views.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsaria.dev.android.androiddevsup.R;
import com.evsaria.dev.android.views.support.adapters.CardAdapter;

/**
 * One item of a card adapter: its layout, the view it is bound to now (null while unbound) and
 * the adapter holding it.
 */
public class Card {

    private final int layout;
    private View view;
    private CardAdapter adapter;
    private boolean binding;

    public Card(int layout) {
        this.layout = layout;
    }

    public int getLayout() {
        return layout;
    }

    public View instanceView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    /**
     * Binds this card to the view; a card that was bound to it before is unbound.
     */
    public void bind(View view) {
        Object old = view.getTag(R.id.support_views_card);
        // The earlier card loses its view only if it still points at this one. A card already
        // rebound elsewhere keeps its new view.
        if (old instanceof Card && old != this && ((Card) old).view == view) ((Card) old).view = null;
        view.setTag(R.id.support_views_card, this);
        this.view = view;
        // Binds right away, so the view shows the card's current state.
        update();
    }

    public void bindView(View view) {
    }

    /**
     * Binds the card's view again; an update asked for from the card's own bindView is skipped.
     */
    public void update() {
        // Setters that call update() from inside bindView would otherwise recurse. The flag is
        // cleared in finally, also when bindView throws.
        if (view == null || binding) return;
        binding = true;
        try {
            bindView(view);
        } finally {
            binding = false;
        }
    }

    public View getView() {
        return view;
    }

    public CardAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(CardAdapter adapter) {
        this.adapter = adapter;
    }
}

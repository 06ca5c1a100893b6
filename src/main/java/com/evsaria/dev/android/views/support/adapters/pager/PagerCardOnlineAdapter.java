/*
 * Repeats the card list over ROUNDS times its size of positions so the pager can be swiped on in
 * either direction, and get() folds any position back onto the list. Pages are created and tracked
 * by position like a plain card pager. updateAll() walks the held pages and binds each again with
 * the card its position maps to.
 */
package com.evsaria.dev.android.views.support.adapters.pager;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.evsaria.dev.android.views.cards.Card;

import java.util.ArrayList;

/**
 * An endless ViewPager adapter: position p shows card p % size, and the pager starts at center.
 * Each page view is tagged with its position.
 */
public class PagerCardOnlineAdapter extends PagerAdapter {

    private static final int ROUNDS = 1000;

    private final ArrayList<Card> items = new ArrayList<>();
    private final SparseArray<View> views = new SparseArray<>();

    public void add(Card card) {
        items.add(card);
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public <K extends Card> K get(int position) {
        // With 3 cards, position 7 gives card 7 % 3 = 1; with no cards the modulus throws
        // ArithmeticException, which isItemPosition() avoids by checking emptiness first.
        return (K) items.get(position % items.size());
    }

    public ArrayList<Card> getItems() {
        return items;
    }

    public int indexOf(Card card) {
        return items.indexOf(card);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int getCenter() {
        // With 3 cards this is 3 * 500 = 1500 of 3000 positions, a multiple of the size, so the
        // center shows card 0 with 500 rounds on each side.
        return items.size() * (ROUNDS / 2);
    }

    public boolean isItemPosition(Card card, int position) {
        return !items.isEmpty() && get(position) == card;
    }

    /**
     * Binds every page view the pager holds again.
     */
    public void updateAll() {
        for (int i = 0; i < views.size(); i++) get(views.keyAt(i)).bind(views.valueAt(i));
    }

    @Override
    public int getCount() {
        return items.size() * ROUNDS;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Card card = get(position);
        View view = card.instanceView(container);
        view.setTag(position);
        container.addView(view);
        views.put(position, view);
        card.bind(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        if (views.get(position) == object) views.remove(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}

/*
 * Feeds a ViewPager from a list of cards. add() also gives the card this adapter so it can remove
 * itself, and every change to the list notifies the pager. Each page is built by the card's
 * instanceView() and filled by bind(), then kept by position so callers can reach the views the
 * pager currently holds.
 */
package com.evsaria.dev.android.views.support.adapters.pager;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.evsaria.dev.android.views.cards.Card;
import com.evsaria.dev.android.views.support.adapters.CardAdapter;

import java.util.ArrayList;

/**
 * A ViewPager adapter with one page per card.
 */
public class PagerCardAdapter extends PagerAdapter implements CardAdapter {

    private final ArrayList<Card> items = new ArrayList<>();
    /**
     * Page views keyed by pager position; holds only pages created and not yet destroyed.
     */
    private final SparseArray<View> views = new SparseArray<>();

    public void add(Card card) {
        card.setAdapter(this);
        items.add(card);
        notifyDataSetChanged();
    }

    @Override
    public void remove(Card card) {
        items.remove(card);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public Card get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * The page views the pager holds now.
     */
    public ArrayList<View> getViews() {
        ArrayList<View> list = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) list.add(views.valueAt(i));
        return list;
    }

    public View getViewIfVisible(int position) {
        return views.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Card card = items.get(position);
        View view = card.instanceView(container);
        container.addView(view);
        views.put(position, view);
        card.bind(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        // Drops the entry only if it is still this view, so a newer page already stored at the
        // same position stays.
        if (views.get(position) == object) views.remove(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager rebuild its pages after notifyDataSetChanged(), so
        // removals and inserts show up at the right places.
        return POSITION_NONE;
    }
}

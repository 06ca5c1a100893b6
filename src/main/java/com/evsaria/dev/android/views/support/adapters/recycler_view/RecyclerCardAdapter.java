/*
 * Shows a list of cards in a RecyclerView. Each row's view type is its card's layout resource, so
 * onCreateViewHolder() inflates that layout directly and onBindViewHolder() lets the card fill the
 * row. Added cards are given this adapter so they can remove themselves. Single inserts and
 * removals send item notifications, while clear() and the update methods redraw everything.
 */
package com.evsaria.dev.android.views.support.adapters.recycler_view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evsaria.dev.android.views.cards.Card;
import com.evsaria.dev.android.views.support.adapters.CardAdapter;

import java.util.ArrayList;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * A RecyclerView adapter over a list of cards; a card's layout is its view type.
 */
public class RecyclerCardAdapter extends RecyclerView.Adapter<RecyclerCardAdapter.Holder> implements CardAdapter {

    protected final ArrayList<Card> items = new ArrayList<>();

    public RecyclerCardAdapter add(Card card) {
        // Inserts at the current size, so the card takes the last position and one item insert is
        // notified.
        return add(items.size(), card);
    }

    public RecyclerCardAdapter add(int index, Card card) {
        card.setAdapter(this);
        items.add(index, card);
        notifyItemInserted(index);
        return this;
    }

    @Override
    public void remove(Card card) {
        int index = items.indexOf(card);
        // A card not in the list is ignored, so a second remove of the same card does nothing.
        if (index < 0) return;
        items.remove(index);
        notifyItemRemoved(index);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public Card get(int index) {
        return items.get(index);
    }

    public <K extends Card> ArrayList<K> get(KClass<K> c) {
        // Turns the Kotlin class into a Java class for isInstance() and cast(); subclasses match
        // too, kept in list order.
        Class<K> cl = JvmClassMappingKt.getJavaClass(c);
        ArrayList<K> list = new ArrayList<>();
        for (Card card : items) if (cl.isInstance(card)) list.add(cl.cast(card));
        return list;
    }

    public int indexOf(Card card) {
        return items.indexOf(card);
    }

    @Override
    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void updateAll() {
        notifyDataSetChanged();
    }

    public void notifyUpdate() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getLayout();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int layout) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        items.get(position).bind(holder.itemView);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}

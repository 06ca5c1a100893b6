/*
 * Pages data into the list. Binding the last row asks the bottom loader for more, passing a result
 * callback and the cards of type C already in the list. The callback maps each value to a card and
 * appends it. isLoading allows one request at a time, a loading card sits at the bottom while it
 * runs, and loadKey drops answers to requests made before reloadBottom() cleared the list.
 */
package com.evsaria.dev.android.views.support.adapters.recycler_view

import com.evsaria.dev.android.androiddevsup.R
import com.evsaria.dev.android.views.cards.Card
import com.evsaria.dev.java.tools.ToolsThreads
import kotlin.reflect.KClass

/**
 * A card adapter that asks its bottom loader for the next page when its last card is shown;
 * a null or empty page ends the list until reloadBottom().
 */
class RecyclerCardAdapterLoading<C : Card, V>(
    private val cardClass: KClass<C>,
    private val mapper: (V) -> C
) : RecyclerCardAdapter() {

    private var bottomLoader: ((Array<V>?) -> Unit, ArrayList<C>) -> Unit = { _, _ -> }
    private var showLoadingCard = true
    private val cardLoading = Card(R.layout.splash_progress_transparent)
    private var isLoading = false
    private var isFinished = false
    private var loadKey = 0

    fun setBottomLoader(bottomLoader: ((Array<V>?) -> Unit, ArrayList<C>) -> Unit) {
        this.bottomLoader = bottomLoader
    }

    fun setShowLoadingCard(show: Boolean) {
        showLoadingCard = show
    }

    fun reloadBottom() {
        clear()
        loadKey++
        isLoading = false
        isFinished = false
        loadBottom()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (position == itemCount - 1) ToolsThreads.main(true) { loadBottom() }
    }

    private fun loadBottom() {
        if (isLoading || isFinished) return
        isLoading = true
        if (showLoadingCard) add(cardLoading)
        // Captured per request: if reloadBottom() runs before the answer arrives, loadKey has
        // moved on and the old result is ignored.
        val key = loadKey
        bottomLoader.invoke({ result ->
            ToolsThreads.main {
                if (key == loadKey) {
                    remove(cardLoading)
                    isLoading = false
                    if (result == null || result.isEmpty()) isFinished = true
                    else for (v in result) add(mapper.invoke(v))
                }
            }
        }, get(cardClass))
    }
}

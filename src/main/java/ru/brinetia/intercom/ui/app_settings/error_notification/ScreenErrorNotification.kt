/*
 * Builds a scrollable instruction screen that lists plain text cards and then collapsible
 * spoilers, each spoiler holding one text card. Property initialisers run before the init block,
 * so the recycler and adapter already exist when init fills the adapter through addCard and
 * addCardSpoiler. Each string resource id is turned into text when its card is made. Each spoiler
 * scrolls the list to its content whenever it is expanded.
 */
package ru.brinetia.intercom.ui.app_settings.error_notification

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.views.cards.CardSpace
import com.evsaria.dev.android.views.cards.CardSpoiler
import com.evsaria.dev.android.views.cards.CardTitleMini
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter

import ru.brinetia.intercom.R

class ScreenErrorNotification : Screen(R.layout.screen_error_notification) {
    /**
     * The view is found in the property initialiser, which runs before init, so the adapter and
     * layout manager can be attached there.
     */
    private val vRecycler: RecyclerView = findViewById(R.id.vRecycler)
    val adapter = RecyclerCardAdapter()

    init {
        vRecycler.adapter = adapter
        vRecycler.layoutManager = LinearLayoutManager(context)

        // Cards appear in the order added: a spacer, a heading, four text cards, a second heading,
        // then one spoiler for each entry below.
        with(adapter) {
            add(CardSpace())
            add(CardTitleMini(R.string.settings_title_notifications_instruction1))
            addCard(R.string.settings_title_notifications_instruction2)
            addCard(R.string.settings_title_notifications_instruction3)
            addCard(R.string.settings_title_notifications_instruction4)
            addCard(R.string.settings_title_notifications_instruction5)
            add(CardTitleMini(R.string.settings_title_notifications_instruction6))
            addCardSpoiler(R.string.settings_title_notifications_instruction_samsung, R.string.settings_title_notifications_instruction_samsung_info)
            addCardSpoiler(R.string.settings_title_notifications_instruction_galaxy6, R.string.settings_title_notifications_instruction_galaxy6_info)
            addCardSpoiler(R.string.settings_title_notifications_instruction_zenfone, R.string.settings_title_notifications_instruction_zenfone_info)
            addCardSpoiler(R.string.settings_title_notifications_instruction_huawei, R.string.settings_title_notifications_instruction_huawei_info)
            addCardSpoiler(R.string.settings_title_notifications_instruction_meizu, R.string.settings_title_notifications_instruction_meizu_info)
            addCardSpoiler(R.string.settings_title_notifications_instruction_lenovo, R.string.settings_title_notifications_instruction_lenovo_info)
            addCardSpoiler(R.string.settings_title_notifications_instruction_miui, R.string.settings_title_notifications_instruction_miui_info)
            addCardSpoiler(R.string.settings_title_notifications_instruction_zte, R.string.settings_title_notifications_instruction_zte_info)
            addCardSpoiler(R.string.settings_title_notifications_instruction_lemobile, R.string.settings_title_notifications_instruction_lemobile_info)
        }
    }

    fun addCard(title: Int) {
        // The string resource id is resolved to its text here, so the card keeps a plain String.
        val infoWarning = ToolsResources.s(title)
        val card = CardNotificationContent(infoWarning)
        adapter.add(card)
    }

    /**
     * The title resource becomes the spoiler's header, and the subtitle resource becomes the
     * single text card inside it.
     */
    fun addCardSpoiler(title: Int, subtitle: Int) {
        val spoiler = CardSpoiler()
        val spoilerTitle = ToolsResources.s(title)
        val spoilerSubtitle = ToolsResources.s(subtitle)
        spoiler.setTitle(spoilerTitle)
        spoiler.setAutoHideBottomDividerOnExpand(true)
        spoiler.setDividerTopVisible(true)
        spoiler.add(CardNotificationContent(spoilerSubtitle))
        adapter.add(spoiler)
        // Scroll so the expanded content right below the spoiler is shown
        spoiler.addOnExpandChanged {
            if (spoiler.isExpanded()) {
                // The index is looked up when the expand event fires, not when the spoiler is
                // added, so it matches the list at that moment. For example, if the cards above
                // are in order and nothing above is expanded, the first spoiler is at index 7, so
                // expanding it scrolls to 8.
                vRecycler.scrollToPosition(adapter.indexOf(spoiler) + 1)
            }
        }
    }
}

package ru.brinetia.intercom.ui.about

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsIntent
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.splash.Splash
import com.evsaria.dev.java.libs.debug.Debug

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerApp

class WidgetAbout : Splash(R.layout.widget_about) {

    init {
        if (!ToolsAndroid.isDebug()) {
            // The debug section stays visible only in debug builds.
            view.findViewById<View>(R.id.vDebug).visibility = View.GONE
        }

        view.findViewById<View>(R.id.vClose).setOnClickListener { hide() }

        initFeedback()
        initSupport()
        initPrivacyPolicy()
        initCopyright()
        initVersion()
    }

    private fun initFeedback() {
        val email = ToolsResources.s(R.string.about_email)
        val view = view.findViewById<TextView>(R.id.vContacts)

        // The span's start and end are found in the TextView's current layout text, and the new
        // spannable then replaces that text. For example, if the email starts at index 20 and is
        // 15 characters long, the span covers 20 to 35.
        val spannable = Spannable.Factory.getInstance().newSpannable(ToolsResources.s(R.string.about_feedback))
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:$email")
                try {
                    // The chooser has an empty title, and if no activity can handle the mailto
                    // intent, the error is only printed.
                    this@WidgetAbout.view.context.startActivity(Intent.createChooser(intent, ""))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }

            }
        }, view.text.toString().indexOf(email), view.text.toString().indexOf(email) + email.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = spannable
        // The TextView needs LinkMovementMethod before a ClickableSpan will receive taps.
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun initSupport() {
        val view = view.findViewById<TextView>(R.id.vSupport)

        // Phone support is shown only for the Russian locale in the Brinetia build; otherwise the
        // whole row is hidden.
        if (ToolsAndroid.getLanguageCode() != "ru" || !ControllerApp.isBrinetia()) {
            view.visibility = View.GONE
            return
        }

        val phone = ToolsResources.s(R.string.about_phone)
        val phoneFormatted = ToolsResources.s(R.string.about_phone_formatted)
        // The formatted phone number goes at the end of the support text, so the span covers that
        // tail. For example, a 10-character prefix plus a 16-character number gives a span from 10
        // to 26. The tap handler dials the unformatted phone string.
        val text = ToolsResources.s(R.string.about_support) + phoneFormatted
        val spannable = Spannable.Factory.getInstance().newSpannable(text)
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) {
                // The lambda shows the no-suitable-app toast.
                ToolsIntent.startPhone(phone) {
                    ToolsToast.show(R.string.app_error_appropriate_app)
                }
            }
        }, text.indexOf(phoneFormatted), text.indexOf(phoneFormatted) + phoneFormatted.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = spannable
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun initPrivacyPolicy() {
        val summ: CharSequence = ToolsResources.s(R.string.about_privacy_policy)
        val view = view.findViewById<TextView>(R.id.vPrivacyPolicy)

        val spannable = Spannable.Factory.getInstance().newSpannable(summ)

        spannable.setSpan(object : ClickableSpan() {

            override fun onClick(v: View) {
                ToolsIntent.startWeb(ToolsResources.s(R.string.about_privacy_policy_link)) { ToolsToast.show(R.string.app_error_appropriate_app) }
            }
        }, 0, summ.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        view.text = spannable
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun initCopyright() {
        val view = view.findViewById<TextView>(R.id.vCopyright)
        if (view.text.toString().length == 0) view.visibility = View.GONE
    }

    private fun initVersion() {
        try {
            val view = view.findViewById<TextView>(R.id.vVersion)
            val versionName: String? = this.view.context.packageManager.getPackageInfo(this.view.context.packageName, 0).versionName
            view.text = ToolsResources.s(R.string.about_version) + " " + versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // If the app's own package info can't be found, the error is logged and the version
            // view keeps its layout text.
            Debug.err(e)
        }

    }
}

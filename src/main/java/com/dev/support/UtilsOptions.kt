/*
 * Builds an Allow value on every read from six SIP methods through OptionsManager's AllowBuilder,
 * in the order INVITE, ACK, CANCEL, BYE, REGISTER, OPTIONS.
 */
package com.dev.support

import com.dev.sip.options.OptionsManager

object UtilsOptions {

    val allowMethods: String
        get() =  OptionsManager.Companion.AllowBuilder()
                .add(OptionsManager.INVITE)
                .add(OptionsManager.ACK)
                .add(OptionsManager.CANCEL)
                .add(OptionsManager.BYE)
                .add(OptionsManager.REGISTER)
                .add(OptionsManager.OPTIONS)
                .build()

}

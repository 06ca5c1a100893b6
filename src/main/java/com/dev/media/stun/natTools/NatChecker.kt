/*
 * Holds the transaction ID that subclasses record; reading it before any is set throws.
 */
package com.dev.media.stun.natTools

open class NatChecker {

    lateinit var sentTransactionID: ByteArray
        protected set

}

package com.dev.media.stun.attributes

/**
 * Base for the address-carrying STUN attributes; ip is nullable in the constructor, though the
 * subclasses shown only pass a non-null String.
 */
open class AttributeAddress (var protocolFamily: Int, var ip: String?, var port: Int) {
    companion object {
        /**
         * A STUN server encodes the MAPPED-ADDRESS attribute (type 0x0001) and sends it within a BINDING
         * RESPONSE message to the client. The MAPPED-ADDRESS attribute is used to transmit a client’s
         * reflexive transport address to the client by a STUN server
         */
        const val MAPPED_ADDRESS = 0x0001
        /***
         * There is a new attribute called the RESPONSE-ADDRESS which indicates where the response to a
         * Binding Request should be sent.
         */
        const val RESPONSE_ADDRESS = 0x0002
        /***
         * A STUN client sends the CHANGE-REQUEST attribute (type 0x0003) to a STUN server within a
         * BINDING REQUEST in order to request a specific local address/port for the BINDING RESPONSE
         */
        val CHANGE_REQUEST = 0x0003
        /**
         * A STUN server encodes the SOURCE-ADDRESS attribute (type 0x0004) in the messages it sends for
         * the client to know from which address of the server the messages are sent
         */
        const val SOURCE_ADDRESS = 0x0004
        /***
         *  A STUN server encodes the CHANGED-ADDRESS attribute (type 0x0005) in the messages it sends to
         *  the client so that the client knows the server’s alternate address
         */
        const val CHANGED_ADDRESS = 0x0005

        /**
         * Unlike the address types above, these constants and CHANGE_REQUEST are plain vals, not
         * const, so they cannot be used where a compile-time constant is required.
         */
        val ERROR_CODE = 0x0009
        val UNKNOWN_ATTRIBUTE = 0x000a

        /**
         * Values of the protocol family byte read by AttributesValuesParser.parseProtocolFamily.
         */
        val IPv4 = 0x0001
        val IPv6 = 0x0002
    }
}

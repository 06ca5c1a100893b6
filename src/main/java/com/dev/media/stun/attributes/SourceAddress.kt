/*
 * Typed result AttributesParser returns for a SOURCE-ADDRESS attribute, type 0x0004.
 */
package com.dev.media.stun.attributes

class SourceAddress(protocolFamily: Int, ip: String, port: Int): AttributeAddress(protocolFamily, ip, port) {
}

/*
 * Typed result AttributesParser returns for a MAPPED-ADDRESS attribute, type 0x0001.
 */
package com.dev.media.stun.attributes

class MappedAddress(protocolFamily: Int, ip: String, port: Int): AttributeAddress(protocolFamily, ip, port) {
}

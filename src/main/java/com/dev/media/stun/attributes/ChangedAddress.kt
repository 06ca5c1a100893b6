/*
 * Typed result AttributesParser returns for a CHANGED-ADDRESS attribute, type 0x0005.
 */
package com.dev.media.stun.attributes

class ChangedAddress(protocolFamily: Int, ip: String, port: Int): AttributeAddress(protocolFamily, ip, port) {
}

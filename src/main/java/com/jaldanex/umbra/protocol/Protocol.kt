/*
 * Constants shared by the handshake and the record layer: the version byte, record and control
 * type codes, and HTTP upgrade values.
 */
package com.jaldanex.umbra.protocol

object Protocol {
    const val VERSION = 1

    const val TYPE_DATA = 0x01
    const val TYPE_CTRL = 0x02
    const val TYPE_PAD = 0x03
    const val TYPE_CLOSE = 0x04

    const val CTRL_KEEPALIVE = 0x01
    const val CTRL_REPLY = 0x02

    const val HTTP_PATH = "/umbra/v1/tunnel"
    const val HTTP_UPGRADE = "umbra/1"
}

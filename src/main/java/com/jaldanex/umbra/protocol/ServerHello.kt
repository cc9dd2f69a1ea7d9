/*
 * The decoded server hello: the assigned tunnel address and the DNS server strings.
 */
package com.jaldanex.umbra.protocol

data class ServerHello(
    val assignedIp: String,
    val dns: List<String>,
)

package com.brarovex.brarovex_gold

import java.net.InetAddress
import okhttp3.Dns

/**
 * Le DNS du client DoH : l'hôte du résolveur se résout par les adresses de repli de
 * [DnsForceKotlin.Reglage.bootstrap] (s'il y en a), sans passer par le DNS du système ; tout autre nom
 * passe par le DNS du système.
 */
internal class BootstrapDns(private val hoteDoh: String, private val resolveur: DnsForceKotlin.Resolveur) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname.equals(hoteDoh, ignoreCase = true) && resolveur.reglage.bootstrap.isNotEmpty()) {
            return resolveur.reglage.bootstrap
        }
        return Dns.SYSTEM.lookup(hostname)
    }
}

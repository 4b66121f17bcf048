// Stand-in for ESPTouch's EsptouchTask (Espressif's library is served by no registry here). It
// sends ssid, bssid and password as one plain datagram to UDP port 7001 of the target every half
// second, from local port 18266, and takes each device's reply there. The target is broadcast or a
// multicast group; the system property esptouch.target (addresses, comma-separated) replaces it.
package com.espressif.iot.esptouch

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException

class EsptouchTask(ssid: String?, bssid: String?, password: String?, context: Context) {
    private val data = "$ssid\n$bssid\n$password".toByteArray()
    private var broadcast = true

    fun setPackageBroadcast(broadcast: Boolean) {
        this.broadcast = broadcast
    }

    /**
     * Waits a few seconds, or until count devices have answered (-1: wait it out). Null when
     * port 18266 is in use; one failed result when no device answered, a cancelled one on interrupt.
     */
    fun executeForResults(count: Int): List<IEsptouchResult>? {
        val socket = try { DatagramSocket(18266) } catch (e: SocketException) { return null }
        val targets = System.getProperty("esptouch.target", if (broadcast) "255.255.255.255" else "234.1.1.1")
            .split(",").map { InetAddress.getByName(it.trim()) }
        val results = ArrayList<IEsptouchResult>()
        val end = System.currentTimeMillis() + 3000
        socket.use {
            it.broadcast = true
            it.soTimeout = 500
            while ((count < 0 || results.size < count) && System.currentTimeMillis() < end) {
                if (Thread.interrupted()) return listOf(Result(false, true, NO_ADDRESS))
                for (target in targets) it.send(DatagramPacket(data, data.size, target, 7001))
                val reply = DatagramPacket(ByteArray(64), 64)
                try {
                    it.receive(reply)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                if (results.none { r -> r.inetAddress == reply.address }) results.add(Result(true, false, reply.address))
            }
        }
        return results.ifEmpty { listOf(Result(false, false, NO_ADDRESS)) }
    }

    private class Result(override val isSuc: Boolean, override val isCancelled: Boolean,
                         override val inetAddress: InetAddress) : IEsptouchResult

    private companion object {
        val NO_ADDRESS: InetAddress = InetAddress.getByName("0.0.0.0")
    }
}

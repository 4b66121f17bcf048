// Stand-in for the cushion's Wi-Fi module, for tests and the example only. Bound to one address:
// on UDP 7001 it takes the credentials from the EsptouchTask stand-in and answers once; on UDP 3333
// the first datagram other than "0" is the userId, answered once with idAnswer ("1" taken, "0"
// refused), after "1" followed by registerAnswer ("2" registered, "3" failed); "0" asks for
// registerAnswer. Repeats are ignored.
package cn.allenex.cushionwificonfig

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import kotlin.concurrent.thread

class CushionDevice(address: String, private val idAnswer: String = "1", private val registerAnswer: String = "2") : Closeable {
    private val configSocket = DatagramSocket(7001, InetAddress.getByName(address))
    private val userSocket = DatagramSocket(3333, InetAddress.getByName(address))
    @Volatile var ssid: String? = null
    @Volatile var password: String? = null
    @Volatile var userId: String? = null
    private var registerAnswered = false
    private val threads = listOf(
        serve(configSocket) { data, from ->
            if (ssid == null) {
                val (ssid, _, password) = data.split("\n")
                this.password = password
                this.ssid = ssid
                reply(configSocket, from, "1")
            }
        },
        serve(userSocket) { data, from ->
            if (data != "0" && userId == null) {
                userId = data
                reply(userSocket, from, idAnswer)
            }
            if ((data == "0" || idAnswer == "1") && !registerAnswered) {
                registerAnswered = true
                reply(userSocket, from, registerAnswer)
            }
        })

    private fun serve(socket: DatagramSocket, handle: (String, DatagramPacket) -> Unit) = thread(isDaemon = true) {
        val packet = DatagramPacket(ByteArray(255), 255)
        try {
            while (true) {
                socket.receive(packet)
                handle(String(packet.data, 0, packet.length), packet)
            }
        } catch (e: SocketException) {
            // closed
        }
    }

    private fun reply(socket: DatagramSocket, to: DatagramPacket, text: String) =
        socket.send(DatagramPacket(text.toByteArray(), text.length, to.socketAddress))

    override fun close() {
        configSocket.close()
        userSocket.close()
        threads.forEach { it.join() }
    }
}

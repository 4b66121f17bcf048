package cn.allenex.cushionwificonfig

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchResult
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors

open class WifiConfigApi : IWifiConfigApi {
    var threadPoolExecutor = Executors.newCachedThreadPool()
    private val TAG = "WifiConfigManager"
    private var udpReceiveListener: ((String) -> Unit)? = null
    /**
     * One socket, bound to any free local port, both sends and receives, so replies to sendUdp
     * reach the listener loop.
     */
    var socket = DatagramSocket()
    @Volatile var isConfigStarting = false
    var mEsptouchTask: EsptouchTask? = null
    private var handler: Handler? = null

    init {
        val handlerThread = HandlerThread("wifi_config")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }

    override fun smartConfig(wifiConfig: WifiConfig, context: Context, callback: (List<IEsptouchResult>?) -> Unit) {
        // deviceCount 0 is passed on as -1. Any other value, such as 3, is used as is.
        val taskResultCount = if (wifiConfig.deviceCount == 0) -1 else wifiConfig.deviceCount
        mEsptouchTask = EsptouchTask(wifiConfig.ssid, wifiConfig.bssid, wifiConfig.password, context)
        mEsptouchTask?.setPackageBroadcast(wifiConfig.isBroadcast);
        // executeForResults runs on the wifi_config thread, and callback is invoked on that
        // thread, not the caller's.
        handler?.post {
            val results = mEsptouchTask?.executeForResults(taskResultCount)
            callback(results)
        }
    }

    /**
     * Sends data as US-ASCII to UDP port 3333. The address lookup and the send both run on the
     * calling thread. A failed send, as when the network drops, is logged and not thrown, so the
     * send loops go on until the device answers or their timeout.
     */
    fun sendUdp(data: String, address: String) {
        val sendMsg = data.toByteArray(Charsets.US_ASCII)
        val inetAddress = InetAddress.getByName(address)
        val sendPack = DatagramPacket(sendMsg, sendMsg.size, inetAddress, 3333)
        try {
            socket.send(sendPack)
        } catch (e: IOException) {
            LogHelper.e("udp发送失败:${e.message}")
        }
    }

    /**
     * socket.receive blocks, so isConfigStarting is checked only between packets.
     */
    fun startListenerReceiveMsg() {
        isConfigStarting = true;
        threadPoolExecutor.execute(Runnable {
            while (isConfigStarting) {
                val recvPacket = DatagramPacket(ByteArray(255), 255)
                socket.receive(recvPacket)
                // Keeps only the bytes actually received, at most 255.
                val receiveMsg: ByteArray = recvPacket.data.copyOfRange(recvPacket.offset, recvPacket.offset + recvPacket.length)
                // only the first byte of the reply is passed on
                val result = String(byteArrayOf(receiveMsg[0]), Charsets.UTF_8)
                udpReceiveListener?.invoke(result)
            }
        })
    }

    fun setOnUdpReceiveListener(listener: (String) -> Unit) {
        this.udpReceiveListener = listener
    }

    /**
     * Clears only isConfigStarting. The loop ends after its pending receive returns.
     */
    fun release() {
        isConfigStarting = false
    }

}

/*
 * Tests the Wi-Fi provisioning library under Robolectric, with CushionDevice emulators bound to
 * loopback addresses such as 127.0.0.2. phoneOnWifi sets the shadow Wi-Fi and location state that
 * the library reads. awaitResult then runs WifiSmartConfigManager.config and pumps the main looper
 * until a callback fires, so most cases are those two calls plus asserts on the returned address
 * or Error. WifiSmartConfigManager is an object whose state outlives a test, so tests that swap
 * wifiConfigApi, sendRegisterRunnable, SDK_INT, the esptouch.target property or the debug flag put
 * the old value back in a finally block.
 */
package cn.allenex.cushionwificonfig

import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import cn.allenex.cushionwificonfig.WifiSmartConfigManager.EVENT_FINISH
import cn.allenex.cushionwificonfig.WifiSmartConfigManager.EVENT_SEND_REGISTER
import cn.allenex.cushionwificonfig.WifiSmartConfigManager.EVENT_SEND_USER_ID
import cn.allenex.cushionwificonfig.WifiSmartConfigManager.EVENT_SEND_USER_ID_TIMEOUT
import com.espressif.iot.esptouch.IEsptouchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

/**
 * Shared so that the status test can compare the reported BSSID with the one phoneOnWifi set.
 */
const val BSSID = "aa:bb:cc:dd:ee:ff"

/** Sets the Robolectric phone's location and Wi-Fi connection (network -1: not connected). */
fun phoneOnWifi(context: Context, ssid: String = "Home", locationOn: Boolean = true, networkId: Int = 1, frequency: Int = 2437) {
    shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(locationOn)
    val info = ShadowWifiInfo.newInstance()
    // Each call resets every field, so a test changes one condition by naming one argument. The
    // default 2437 lies outside is5G's 4900..5900 range, while 5180 falls inside it.
    shadowOf(info).apply { setSSID(ssid); setBSSID(BSSID); setNetworkId(networkId); setFrequency(frequency) }
    shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
}

/** Runs config and idles the main looper (its clock moved on tick ms a step) until the callback gets an address or an Error. */
fun awaitResult(context: Context, userId: String = "user42", password: String = "secret", tick: Long = 0): Any {
    // complete ignores calls after the first, so only the first callback's value is returned.
    val result = CompletableFuture<Any>()
    WifiSmartConfigManager.config(password, userId, context, object : ConfigCallback {
        override fun onSuccess(ipAddress: String) { result.complete(ipAddress) }
        override fun onError(error: Error) { result.complete(error) }
    })
    // The 10-second wall-clock cap ends the loop if no callback comes; getNow then returns "no
    // answer", which fails an assertEquals instead of hanging the test.
    val end = System.currentTimeMillis() + 10000
    while (!result.isDone && System.currentTimeMillis() < end) {
        // With tick 0 only tasks already due run. With tick 1000 the fake clock gains one second
        // every 10 ms pass, which lets posted timeout tasks fire.
        shadowOf(Looper.getMainLooper()).idleFor(tick, MILLISECONDS)
        Thread.sleep(10)
    }
    return result.getNow("no answer")
}

@RunWith(RobolectricTestRunner::class)
class WifiSmartConfigManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun configProvisionsTheDeviceAndReportsItsAddress() {
        phoneOnWifi(context)
        CushionDevice("127.0.0.2").use { device ->
            assertEquals("127.0.0.2", awaitResult(context))
            // The device records what it was sent, so this checks the ssid from phoneOnWifi and
            // the password and userId defaults from awaitResult.
            assertEquals(listOf("Home", "secret", "user42"), listOf(device.ssid, device.password, device.userId))
        }
    }

    @Test
    fun deviceAnswersZeroAndThreeBecomeErrorsFourAndFive() {
        phoneOnWifi(context)
        // ("0", "2"): the userId is refused, giving Error 4. ("1", "3"): the userId is taken but
        // registration fails, giving Error 5.
        for ((answers, error) in listOf(("0" to "2") to Error(4, "用户id下发失败"), ("1" to "3") to Error(5, "阿里云注册失败"))) {
            CushionDevice("127.0.0.2", answers.first, answers.second).use { assertEquals(error, awaitResult(context)) }
        }
    }

    @Test
    fun smartConfigOutcomesBecomeErrorsOneTwoAndThree() {
        phoneOnWifi(context)
        // Holding port 18266 makes EsptouchTask return null, which config reports as Error 1. Once
        // the socket is closed no device is listening, so the single failed result becomes Error
        // 3.
        DatagramSocket(18266).use { assertEquals(Error(1, "端口被占用"), awaitResult(context)) }
        assertEquals(Error(3, "配网失败"), awaitResult(context))
        val api = WifiSmartConfigManager.wifiConfigApi
        try {
            // The result is both successful and cancelled, which shows that the cancelled flag
            // decides Error 2 even when isSuc is true.
            WifiSmartConfigManager.wifiConfigApi = object : WifiConfigApi() {
                override fun smartConfig(wifiConfig: WifiConfig, context: Context, callback: (List<IEsptouchResult>?) -> Unit) =
                    callback(listOf(object : IEsptouchResult {
                        override val isSuc = true
                        override val isCancelled = true
                        override val inetAddress: InetAddress = InetAddress.getLoopbackAddress()
                    }))
            }
            assertEquals(Error(2, "配网任务被取消"), awaitResult(context))
        } finally {
            WifiSmartConfigManager.wifiConfigApi = api
        }
    }

    @Test
    fun checkWifiStatusReportsTheNetworkOrWhyNot() {
        phoneOnWifi(context)
        val status = WifiSmartConfigManager.checkWifiStatusStatus(context)
        assertEquals(listOf(0, "Home", BSSID), listOf(status.code, status.ssid, status.bssid))
        fun code() = WifiSmartConfigManager.checkWifiStatusStatus(context).code
        // Location off gives 6, network id -1 fails isWifiConnected and gives 7, and 5180 MHz
        // gives 8. config itself also stops with Error 8.
        phoneOnWifi(context, locationOn = false)
        assertEquals(6, code())
        phoneOnWifi(context, networkId = -1)
        assertEquals(7, code())
        phoneOnWifi(context, frequency = 5180)
        assertEquals(8, code())
        assertEquals(Error(8, "不支持5GWiFi配网"), awaitResult(context))
        val sdk = Build.VERSION.SDK_INT
        try {
            // SDK_INT is static and lives on after this test, hence the restore in finally.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
            phoneOnWifi(context, locationOn = false) // location is checked from Android P on only
            assertEquals(0, code())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun setDebugLogsEachStepUnderTheTag() {
        // Network id -1 makes config fail before any network traffic, so debug is the only switch
        // that changes the log. single() fails unless exactly one message was logged.
        phoneOnWifi(context, networkId = -1)
        try {
            awaitResult(context)
            assertTrue(ShadowLog.getLogsForTag("WifiConfigManager").isEmpty())
            WifiSmartConfigManager.setDebug(true)
            awaitResult(context)
            assertEquals("配网任务失败:wifi未连接", ShadowLog.getLogsForTag("WifiConfigManager").single().msg)
        } finally {
            WifiSmartConfigManager.setDebug(false)
        }
    }

    @Test
    fun smartConfigWithDeviceCountZeroWaitsForEveryDevice() {
        // The previous value is kept so it can be put back afterwards.
        val target = System.setProperty("esptouch.target", "127.0.0.2,127.0.0.3")
        try {
            CushionDevice("127.0.0.2").use { CushionDevice("127.0.0.3").use {
                val results = CompletableFuture<List<IEsptouchResult>?>()
                // The assertion requires both addresses, so a device count of zero must not end
                // the wait after the first reply.
                val config = WifiConfig.Builder(BSSID, "Home", "secret").deviceCount(0).isBroadcast(false).build()
                WifiConfigApi().smartConfig(config, context) { results.complete(it) }
                assertEquals(setOf("127.0.0.2", "127.0.0.3"), results.get(10, SECONDS)!!.map { it.inetAddress.hostAddress }.toSet())
            } }
        } finally {
            System.setProperty("esptouch.target", target)
        }
    }

    @Test
    fun udpListenerPassesTheFirstCharacterUntilReleased() {
        // This socket on port 3333 plays the device side of the userId exchange.
        DatagramSocket(3333, InetAddress.getByName("127.0.0.2")).use { device ->
            val api = WifiConfigApi()
            val heard = LinkedBlockingQueue<String>()
            api.setOnUdpReceiveListener { heard.put(it) }
            api.startListenerReceiveMsg()
            api.sendUdp("user42", "127.0.0.2")
            val packet = DatagramPacket(ByteArray(255), 255)
            device.receive(packet)
            assertEquals("user42", String(packet.data, 0, packet.length))
            // Each reply is sent as three bytes and only its first character reaches the listener.
            // The second reply is still heard after the first release call.
            for (reply in listOf("1ok", "2ok")) {
                device.send(DatagramPacket(reply.toByteArray(), 3, packet.socketAddress))
                assertEquals(reply.take(1), heard.poll(5, SECONDS))
                api.release()
            }
            api.threadPoolExecutor.shutdown()
            // Termination within 5 seconds shows that the listener task ends once released.
            assertTrue(api.threadPoolExecutor.awaitTermination(5, SECONDS))
            api.socket.close() // a send that fails, as when the network drops, throws nothing
            api.sendUdp("user42", "127.0.0.2")
        }
    }

    @Test
    fun sendLoopsEndWhenTheirTimeoutTasksRun() {
        phoneOnWifi(context)
        // With tick 1000 the unknown answer leaves the send loop to its timeout, which reports
        // Error 4.
        CushionDevice("127.0.0.2", idAnswer = "-").use { // an answer that the library does not know
            assertEquals(Error(4, "用户id下发失败"), awaitResult(context, tick = 1000))
        }
        val manager = WifiSmartConfigManager
        val runnable = manager.sendRegisterRunnable
        var replacedRan = false
        // Runs send on its own thread and advances the main looper one second at a time, up to 31
        // times, so a timeout task that send posts can run and end its loop.
        fun runUntilTimeout(send: () -> Unit) {
            val sender = thread { send() }
            for (second in 0..30) {
                if (sender.isAlive) shadowOf(Looper.getMainLooper()).idleFor(1, SECONDS)
                sender.join(20)
            }
            assertFalse(sender.isAlive)
        }
        try {
            manager.event = EVENT_SEND_USER_ID
            runUntilTimeout { manager.sendUserId("user42", "127.0.0.9") }
            assertEquals(EVENT_SEND_USER_ID_TIMEOUT, manager.event)
            // The replacement sets EVENT_FINISH to end the register loop, and replacedRan shows
            // that sendRegisterCode runs whatever sendRegisterRunnable holds at that time.
            manager.sendRegisterRunnable = { replacedRan = true; manager.event = EVENT_FINISH }
            manager.event = EVENT_SEND_REGISTER
            runUntilTimeout { manager.sendRegisterCode("127.0.0.9") }
            assertTrue(replacedRan)
        } finally {
            manager.sendRegisterRunnable = runnable
        }
    }
}

package cn.allenex.cushionwificonfig

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The README's example, kept out of the plain test run: provisions the cushion stand-in as an app
 * would. mvn test -Dtest=ProvisionExample [-Dssid=.. -Dpassword=.. -DuserId=..]
 */
@RunWith(RobolectricTestRunner::class)
class ProvisionExample {
    @Test
    fun provision() {
        val context = RuntimeEnvironment.getApplication()
        ShadowLog.stream = System.out
        phoneOnWifi(context, System.getProperty("ssid", "Home"))
        CushionDevice(System.getProperty("esptouch.target")).use { device ->
            WifiSmartConfigManager.setDebug(true)
            val result = awaitResult(context, System.getProperty("userId", "user42"), System.getProperty("password", "secret"))
            println(if (result is Error) "onError: $result" else "onSuccess: $result")
            println("device received ssid=${device.ssid} password=${device.password} userId=${device.userId}")
        }
    }
}

// Stand-in for ESPTouch's TouchNetUtil (Espressif's library is served by no registry here):
// the three Wi-Fi checks the library calls.
package com.espressif.iot.esptouch2.provision

import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

object TouchNetUtil {
    /** Wi-Fi is on and associated with a network. */
    fun isWifiConnected(wifiManager: WifiManager): Boolean =
        wifiManager.isWifiEnabled && (wifiManager.connectionInfo?.networkId ?: -1) != -1

    fun is5G(frequency: Int): Boolean = frequency in 4900..5900

    /** The SSID without the quotes that Android puts around it. */
    fun getSsidString(wifiInfo: WifiInfo): String = wifiInfo.ssid.removeSurrounding("\"")
}

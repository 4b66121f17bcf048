/*
 * Starts a smart-config run and hands the ESP-Touch results, which may be null, to callback.
 */
package cn.allenex.cushionwificonfig

import android.content.Context
import com.espressif.iot.esptouch.IEsptouchResult

interface IWifiConfigApi {
    fun smartConfig(wifiConfig: WifiConfig, context: Context,callback: (List<IEsptouchResult>?)->Unit)
}

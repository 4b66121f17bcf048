/*
 * Holds network credentials and run settings; Builder takes the three required strings, chains
 * optional setters, and build() copies its values in.
 */
package cn.allenex.cushionwificonfig

class WifiConfig(builder: Builder) {
    var bssid: String? = null
    var ssid: String? = null
    var password: String? = null
    /**
     * smartConfig passes a count of 0 to the task as -1.
     */
    var deviceCount: Int = 1
    var isBroadcast: Boolean = true

    init {
        // Copied once, so later Builder edits leave this object unchanged.
        bssid = builder.bssid
        ssid = builder.ssid
        password = builder.password
        deviceCount = builder.deviceCount
        isBroadcast = builder.isBroadcast
    }

    class Builder(var bssid: String, var ssid: String, var password: String) {
        var deviceCount = 1;
        var isBroadcast: Boolean = true
        fun deviceCount(deviceCount: Int): Builder {
            this.deviceCount = deviceCount
            return this
        }

        fun isBroadcast(broadcast: Boolean): Builder {
            this.isBroadcast = broadcast
            return this
        }

        fun build(): WifiConfig {
            return WifiConfig(this)
        }
    }
}

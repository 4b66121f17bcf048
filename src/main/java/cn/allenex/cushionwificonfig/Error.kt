/*
 * Holds an error as a numeric code and a message; the companion pairs each code constant with the
 * message constant of the same suffix.
 */
package cn.allenex.cushionwificonfig

/**
 * Both fields are mutable and default to 0 and an empty message, and since the listed codes start
 * at 1, a default Error matches none of them.
 */
data class Error(var code: Int = 0, var message: String = "") {
    companion object {
        const val ERROR_CODE_PORT_USED = 1
        const val ERROR_CODE_TASK_CANCEL = 2
        const val ERROR_CODE_TASK_FAILED = 3
        const val ERROR_CODE_USER_ID_SEND_FAILED = 4
        const val ERROR_CODE_REGISTER_FAILED = 5
        const val ERROR_CODE_LOCATION_DISABLE = 6
        const val ERROR_CODE_WIFI_NOT_CONNECT = 7
        const val ERROR_CODE_5G_WIFI_NOT_SUPPORT = 8

        /**
         * The messages are Chinese text, and they are tied to codes by name only, with nothing
         * mapping one to the other.
         */
        const val ERROR_MESSAGE_PORT_USED = "端口被占用"
        const val ERROR_MESSAGE_TASK_CANCEL = "配网任务被取消"
        const val ERROR_MESSAGE_TASK_FAILED = "配网失败"
        const val ERROR_MESSAGE_USER_ID_SEND_FAILED = "用户id下发失败"
        const val ERROR_MESSAGE_REGISTER_FAILED = "阿里云注册失败"
        const val ERROR_MESSAGE_LOCATION_DISABLE = "手机定位未开启"
        const val ERROR_MESSAGE_WIFI_NOT_CONNECT = "wifi未连接"
        const val ERROR_MESSAGE_5G_WIFI_NOT_SUPPORT = "不支持5GWiFi配网"
    }
}

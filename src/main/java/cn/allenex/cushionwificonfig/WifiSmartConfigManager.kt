/*
 * Runs a device Wi‑Fi provisioning flow. It first checks the phone's location and Wi‑Fi state,
 * then sends the network's SSID, BSSID and password through WifiConfigApi.smartConfig, then
 * repeats a user id over UDP to the first device that answered. The shared volatile event field
 * ties the steps together: each send loop keeps running while event holds its sending value.
 * Either the UDP receive listener set up in init or a 15 second timeout on the main-looper handler
 * changes it. Final replies release the api and report to the stored ConfigCallback.
 */
package cn.allenex.cushionwificonfig

import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.core.location.LocationManagerCompat
import com.espressif.iot.esptouch2.provision.TouchNetUtil

object WifiSmartConfigManager {
    private const val TAG = "WifiConfigManager"
    /**
     * Volatile so that a write made by the listener or by a handler task is seen by a send loop
     * that is spinning on another thread. It starts as EVENT_FINISH, so no loop runs until config
     * sets EVENT_SEND_USER_ID.
     */
    @Volatile var event = EVENT_FINISH
    /**
     * Set only after provisioning succeeds. The listener and the timeout lambdas report through
     * this field, so failures that happen before that point go to the callback passed into config.
     */
    private var configCallback: ConfigCallback? = null
        var handler: Handler? = null
        var wifiConfigApi: WifiConfigApi? = null
        private var targetAddress: String? = null

        /**
         * Runs through sendUserIdTimeoutTask when no "0" or "1" reply arrives within 15 s.
         * Changing event ends the sendUserId loop. This is a var, so assigning a new lambda
         * changes what the timeout does, because the task calls the current value.
         */
        var sendUserIdRunnable:()->Unit = {
            event = EVENT_SEND_USER_ID_TIMEOUT
            wifiConfigApi?.release()
            configCallback?.onError(Error(Error.ERROR_CODE_USER_ID_SEND_FAILED, Error.ERROR_MESSAGE_USER_ID_SEND_FAILED))
        }
        var sendRegisterRunnable:()->Unit = {
            event = EVENT_SEND_REGISTER_TIMEOUT
            wifiConfigApi?.release()
            configCallback?.onError(Error(Error.ERROR_CODE_REGISTER_FAILED, Error.ERROR_MESSAGE_REGISTER_FAILED))
        }

        //超时任务需使用同一个Runnable实例，removeCallbacks才能移除
        private val sendUserIdTimeoutTask = Runnable { sendUserIdRunnable() }
        private val sendRegisterTimeoutTask = Runnable { sendRegisterRunnable() }

        fun setDebug(isDebug:Boolean){
            LogHelper.isDebug = isDebug
        }

        /**
         * Returns at once when the Wi‑Fi check fails, passing its code and msg. It does nothing if
         * wifiConfigApi is null. Otherwise the smartConfig result is checked in order: null means
         * the port is in use, then cancelled, then not successful.
         */
        fun config(password:String,userId:String,context: Context, callback: ConfigCallback) {
            val wifiStatus = checkWifiStatusStatus(context)
            if(wifiStatus.code == WIFIStatus.WIFI_STATUS_OK){
                // Both values are non-null here because checkWifiStatusStatus fills bssid and ssid
                // only on the branch that sets WIFI_STATUS_OK.
                val wifiConfig = WifiConfig.Builder(wifiStatus.bssid!!,
                        wifiStatus.ssid!!, password).build()
                LogHelper.d("开始配网")
                wifiConfigApi?.smartConfig(wifiConfig, context) { result ->
                    if (result == null) {
                        LogHelper.d("配网端口被占用")
                        callback.onError(Error(Error.ERROR_CODE_PORT_USED, Error.ERROR_MESSAGE_PORT_USED))
                        return@smartConfig
                    }
                    // Only the first result decides the outcome, and any later entries are
                    // ignored.
                    val firstResult = result[0]
                    if (firstResult.isCancelled) {
                        LogHelper.d("配网任务被取消")
                        callback.onError(Error(Error.ERROR_CODE_TASK_CANCEL, Error.ERROR_MESSAGE_TASK_CANCEL))
                        return@smartConfig
                    }
                    if (!firstResult.isSuc) {
                        LogHelper.d("配网任务失败")
                        callback.onError(Error(Error.ERROR_CODE_TASK_FAILED, Error.ERROR_MESSAGE_TASK_FAILED))
                        return@smartConfig
                    } else {
                        // The listener starts before the first send so that the device's "0" or
                        // "1" reply to the user id is not missed.
                        wifiConfigApi?.startListenerReceiveMsg()
                        configCallback = callback
                        targetAddress = result[0].inetAddress.hostAddress
                        // If the device address has no host string, nothing is sent and event is
                        // left unchanged.
                        if (targetAddress != null) {
                            event = EVENT_SEND_USER_ID
                            LogHelper.d("下发userId")
                            sendUserId(userId,targetAddress!!)
                        }
                    }
                }
            }else{
                LogHelper.d("配网任务失败:${wifiStatus.msg}")
                callback.onError(Error(wifiStatus.code, wifiStatus.msg))
            }
        }
        /**
         * 手机wifi状态
         */
        fun checkWifiStatusStatus(context: Context): WIFIStatus {
            var wifiStatus = WIFIStatus()
            //检查手机定位是否开启（Android P 起）
            val locationManager = context.getSystemService(LocationManager::class.java)
            // Below Android P, location counts as enabled. From P on, a missing LocationManager
            // counts as disabled.
            val locationEnable = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                    locationManager?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false
            if (!locationEnable) {
                wifiStatus.code = Error.ERROR_CODE_LOCATION_DISABLE
                wifiStatus.msg = Error.ERROR_MESSAGE_LOCATION_DISABLE
            } else {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                val isWifiConnected =TouchNetUtil.isWifiConnected(wifiManager)
                // Checks run in order: location, then connection, then band. For example, a phone
                // on a 5 GHz network gets the 5G error code with is5G true, and bssid and ssid
                // stay null.
                if(isWifiConnected){
                    val is5G = TouchNetUtil.is5G(wifiInfo.frequency)
                    if(!is5G){
                        val ssid = TouchNetUtil.getSsidString(wifiInfo)
                        wifiStatus.code = WIFIStatus.WIFI_STATUS_OK
                        wifiStatus.bssid = wifiInfo.bssid
                        wifiStatus.ssid = ssid
                        wifiStatus.is5G = false
                    }else{
                        wifiStatus.code = Error.ERROR_CODE_5G_WIFI_NOT_SUPPORT
                        wifiStatus.msg = Error.ERROR_MESSAGE_5G_WIFI_NOT_SUPPORT
                        wifiStatus.is5G = true
                    }
                }else{
                    wifiStatus.code = Error.ERROR_CODE_WIFI_NOT_CONNECT
                    wifiStatus.msg = Error.ERROR_MESSAGE_WIFI_NOT_CONNECT

                }
            }
            return wifiStatus
        }

        /**
         * Posts the 15000 ms timeout, then sends userId again and again with no pause. The loop
         * ends when the listener sets EVENT_SEND_USER_ID_ERROR or EVENT_WAITING_REGISTER, or when
         * the timeout sets EVENT_SEND_USER_ID_TIMEOUT. The caller sets EVENT_SEND_USER_ID first;
         * otherwise only the timeout is posted.
         */
        fun sendUserId(userId: String, address: String) {
            handler?.postDelayed(sendUserIdTimeoutTask, 15000)
            //持续发送，直到收到设备回复或超时
            while (event == EVENT_SEND_USER_ID) {
                wifiConfigApi?.sendUdp(userId, address)
            }
        }

        /**
         * Follows the same pattern with the payload "0". It loops only while event is
         * EVENT_SEND_REGISTER, so the caller sets that value before calling.
         */
        fun sendRegisterCode(address: String) {
            handler?.postDelayed(sendRegisterTimeoutTask, 15000)
            //持续发送，直到收到设备回复或超时
            while (event == EVENT_SEND_REGISTER) {
                wifiConfigApi?.sendUdp("0", address)
            }
        }

        /**
         * code stays -1 until a check assigns it. On success msg stays empty, and bssid and ssid
         * are filled only in that case.
         */
        class WIFIStatus{
            companion object{
                //WiFi就绪
                const val WIFI_STATUS_OK = 0
            }

            //当前wifi状态
            var code = -1

            //wifi状态信息
            var msg = ""

            //当前wifi是否为5G信号
            var is5G = false

            //手机连接的wifi bssid
            var bssid:String? = null

            //手机连接的wifi id
            var ssid:String? = null
        }

        const val EVENT_WAITING_REGISTER = 0x01
        const val EVENT_FINISH = -0x1
        const val EVENT_SEND_USER_ID = 0x0
        const val EVENT_SEND_USER_ID_TIMEOUT = 0x2
        const val EVENT_SEND_USER_ID_ERROR = 0x3
        const val EVENT_SEND_REGISTER = 0x4
        const val EVENT_SEND_REGISTER_TIMEOUT = 0x3

        /**
         * Runs once, on the first access to the object. The handler uses the main looper, so
         * timeout tasks and posted callbacks run on the main thread.
         */
        init {
            LogHelper.tag = TAG
            val configHandlerThread = HandlerThread("wifi_config")
            configHandlerThread.start()
            handler = Handler(Looper.getMainLooper())
            wifiConfigApi = WifiConfigApi()
            // Device replies: "0" means the user id was rejected, "1" accepted, "2" registration
            // succeeded, and "3" registration failed. Any other string is ignored.
            wifiConfigApi!!.setOnUdpReceiveListener { s ->

                when (s) {
                    "0" ->{
                        LogHelper.d("user id 下发失败")
                        // The timeout is removed before event changes, so the timeout lambda
                        // cannot also fire and report a second error.
                        handler?.removeCallbacks(sendUserIdTimeoutTask)
                        event = EVENT_SEND_USER_ID_ERROR
                        wifiConfigApi?.release()
                        handler?.post {
                            configCallback?.onError(Error(Error.ERROR_CODE_USER_ID_SEND_FAILED, Error.ERROR_MESSAGE_USER_ID_SEND_FAILED))
                        }
                    }

                    "1" ->{
                        LogHelper.d("user id 下发成功")
                        handler?.removeCallbacks(sendUserIdTimeoutTask)
                        // No callback and no release here: the api stays open to receive the "2"
                        // or "3" registration reply.
                        event = EVENT_WAITING_REGISTER
                    }

                    "2" -> {
                        LogHelper.d("阿里云注册成功")
                        handler?.removeCallbacks(sendRegisterTimeoutTask)
                        event = EVENT_FINISH
                        wifiConfigApi?.release()
                        handler?.post {
                            // targetAddress was set from the provisioned device before any sending
                            // began.
                            configCallback?.onSuccess(targetAddress!!)
                        }
                    }

                    "3" -> {
                        LogHelper.d("阿里云注册失败")
                        handler?.removeCallbacks(sendRegisterTimeoutTask)
                        event = EVENT_FINISH
                        wifiConfigApi?.release()
                        handler?.post {
                            configCallback?.onError(Error(Error.ERROR_CODE_REGISTER_FAILED, Error.ERROR_MESSAGE_REGISTER_FAILED))
                        }

                    }
                }
            }
        }
    }

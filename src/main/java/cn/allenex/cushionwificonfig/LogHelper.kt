/*
 * Forwards messages to android.util.Log under the shared tag, at five levels, only while isDebug
 * is true.
 */
package cn.allenex.cushionwificonfig

import android.util.Log

object LogHelper {
    var tag = ""
    /**
     * False by default, so logging stays silent until set.
     */
    var isDebug = false
    fun v(msg: String) {
        if (isDebug) Log.v(tag, msg)
    }

    fun d(msg: String) {
        if (isDebug) Log.d(tag, msg)
    }

    fun i(msg: String) {
        if (isDebug) Log.i(tag, msg)
    }

    fun w(msg: String) {
        if (isDebug) Log.w(tag, msg)
    }

    fun e(msg: String) {
        if (isDebug) Log.e(tag, msg)
    }
}

/*
 * Reports an outcome: an ipAddress string on success, otherwise an Error.
 */
package cn.allenex.cushionwificonfig

interface ConfigCallback {
    fun onSuccess(ipAddress: String)
    fun onError(error: Error)
}

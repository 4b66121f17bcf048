// Stand-in for ESPTouch's IEsptouchResult (Espressif's library is served by no registry here):
// one device's answer to an EsptouchTask, with only the members the library reads.
package com.espressif.iot.esptouch

import java.net.InetAddress

interface IEsptouchResult {
    val isSuc: Boolean
    val isCancelled: Boolean
    val inetAddress: InetAddress
}

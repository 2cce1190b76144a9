/*
 * Process-wide mutable device identifiers, null until something assigns them.
 */
package com.garnolio.fj.common

object DeviceIDManager {
    var oaid: String? = null
    var umid: String? = null
    var boxId: String? = null
}

// Stand-in for the device's OAID service: it reports the OAID that the device (here a test) sets,
// and with none set an error, as a device without OAID support does.
package oaid

object OaidService {
    var deviceOaid: String? = null

    fun fetch(callback: OaidCallback) {
        val oaid = deviceOaid
        if (oaid == null) callback.onOAIDGetError(UnsupportedOperationException("OAID not supported"))
        else callback.onOAIDGetComplete(oaid)
    }
}

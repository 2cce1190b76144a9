// Stand-in for the outside OAID SDK's callback interface, which no registry serves.
package oaid

interface OaidCallback {
    fun onOAIDGetComplete(oaid: String?)
    fun onOAIDGetError(exception: Exception?)
}

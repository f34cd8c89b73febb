/*
 * Callback that receives the new ConnectionType when the connection type changes.
 */
package connectivity

interface ConnectionListener {
    fun onConnectionTypeChanged(type: ConnectionType)
}

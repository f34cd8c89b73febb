/*
 * Holds one ICE server's URL list and credentials, all empty by default.
 */
package ice.config

data class IceServer(
    var urlsList: List<String> = listOf(),
    var user: String = "",
    var pass: String = "",
)

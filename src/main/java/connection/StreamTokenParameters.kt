/*
 * Bundles six nullable string fields, each of which defaults to an empty string.
 */
package connection

data class StreamTokenParameters(
	val token: String? = "",
	val rid: String? = "",
	val unct: String? = "",
	val host: String? = "",
	val wsUrl: String? = "",
	val exp: String? = ""
)

/*
 * Holds an id, a name and a seconds count (default five), all mutable.
 */
package app.frequency

data class Frequency(
    var id: String = "",
    var name: String = "",
    var seconds: Int = 5
)

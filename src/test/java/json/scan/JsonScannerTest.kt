/*
 * Checks how JsonScanner parses text into json-smart values: escapes, number types, the
 * single-quote options, and the error type and position of each ParseException. read applies the
 * option changes to a new scanner before parse, and error returns the exception's errorType paired
 * with its position.
 */
package json.scan

import net.minidev.json.JSONObject
import net.minidev.json.JSONStyle
import net.minidev.json.parser.ParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonScannerTest {
    private fun read(text: String, setup: JsonScanner.() -> Unit = {}) = JsonScanner(text).apply(setup).parse()

    private fun error(text: String, setup: JsonScanner.() -> Unit = {}) =
        assertThrows(ParseException::class.java) { read(text, setup) }.let { it.errorType to it.position }

    @Test
    fun readsJsonAndWritesItBack() {
        // The unknown escape \q is dropped entirely, giving "xy"; 4000000000 exceeds Int and comes
        // back as a Long, while the smaller integers stay Int.
        val map = read(""" { "plain" : "abc", "esc": "a\nb\u00e9\"it's\"\/", "unknown": "x\qy",
            "list": [1, 2.5, true, null, -3, 4000000000], "empty": {} } """) as JSONObject
        assertEquals("abc", map["plain"])
        assertEquals("a\nb\u00e9\"it's\"/", map["esc"])
        assertEquals("xy", map["unknown"])
        assertEquals(listOf(1, 2.5, true, null, -3, 4000000000L), map["list"])
        assertEquals(JSONObject(), map["empty"])
        // Writing the map with NO_COMPRESS and reading it back must give an equal map.
        assertEquals(map, read(JSONObject.toJSONString(map, JSONStyle.NO_COMPRESS)))
    }

    @Test
    fun singleQuotes() {
        // strict or not: matched to the closing quote, escapes decoded
        assertEquals(mapOf("a" to "it\"s"), read("{'a':'it\"s'}") { allowSingleQuotes = true })
        assertEquals(mapOf("a" to "b, c'd", "n" to 1), read("{'a': 'b, c\\'d' ,\"n\":1}") { strict = false; allowSingleQuotes = true })
        // Without allowSingleQuotes, the first quote fails at position 1, with the same error type
        // whether strict is set or not.
        assertEquals(0 to 1, error("{'a':1}"))
        assertEquals(0 to 1, error("{'a':1}") { strict = false })
    }

    @Test
    fun errors() {
        // An unterminated string gives error type 3, also when its last quote is escaped.
        assertEquals(3, error("{\"a\":\"abc").first)
        assertEquals(3, error("{\"a\":\"ab\\\"").first)
        assertEquals(0 to 7, error("{\"a\":\"x\ty\"}"))
        assertEquals(0 to 5, error("[\"a\\n\u0001\"]"))
        // The trailing comma is reported at the closing brace, index 7; input ending after the
        // colon gives type 3 at 5, the length of the text; "[1 2]" fails at the 2, index 3.
        assertEquals(0 to 7, error("{\"a\":1,}"))
        assertEquals(3 to 5, error("{\"a\":"))
        assertEquals(0 to 3, error("[1 2]"))
    }
}

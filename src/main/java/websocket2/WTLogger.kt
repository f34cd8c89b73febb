/*
 * Writes Android debug and error logs prefixed with a caller frame's line number and method name,
 * and tags them with that frame's class.
 */
package websocket2

import android.util.Log

object WTLogger {
    init {
        println("Singleton WTLogger invoked.")
    }

    var tag = "WTLogger"
    
    fun debug(message: String) {
        Log.d(tag, formatMessage(message))
    }
    
    fun error(message: String) {
        Log.e(tag, formatMessage(message))
    }
    
    fun formatMessage(log: String): String {
        return try {
            Thread.currentThread().stackTrace[4].let {
                // The shared tag is overwritten on each call, so later logs, including the catch
                // branch below, use the last caller's class.
                tag = it.className
                "${it.lineNumber}->${it.methodName}->$log"
            }
        } catch (e: Exception) {
            Log.e(tag, e.stackTraceToString())
            ""
        }
    }
}

/*
 * A0 scale host line for the start: "later CHANNEL METHOD" calls without waiting, so a reply that
 * comes only after a later line (a USB permission answer) is printed when it arrives.
 */
package sipo.start

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList

object A0Host {
    /** Calls as Dart does; the reply is printed and added to the list when it comes. */
    fun later(channel: String, method: String): List<Reply> {
        val replies = CopyOnWriteArrayList<Reply>()
        fun answer(reply: Reply) {
            replies.add(reply)
            println("reply $method $reply")
        }
        Dart.messenger(channel)!!.invokeMethod(channel, method, null, object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply("success", result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(Reply("error", code = errorCode, message = errorMessage, details = errorDetails))
            override fun notImplemented() = answer(Reply("notImplemented"))
        })
        Dart.idle(0)
        return replies
    }

    val lines: Map<String, (List<String>) -> Unit> = mapOf("later" to { args -> later(args[0], args[1]) })
}

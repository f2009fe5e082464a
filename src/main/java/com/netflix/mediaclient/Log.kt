package com.netflix.mediaclient

import android.content.Intent

import com.a.b.values
import com.netflix.mediaclient.util.removeContext

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

import kotlin.jvm.JvmStatic

/** Logging facade over [android.util.Log] that can be switched off at runtime.
 */
object Log {

    private var enabled = true


    /** Returns whether logging is enabled.
     */
    @JvmStatic fun NetworkError(): Boolean {
        return enabled
    }


    /** Disables all logging.
     */
    @JvmStatic fun JSONException() {
        enabled = false
    }


    /** Statically log the error message with a Throwable, built from the template and the args.
     */
    @JvmStatic fun AuthFailureError(tag: String?, t: Throwable, messageTemplate: String, vararg args: Any?) : Int {
        return AuthFailureError(tag, t, removeContext.ParseError(messageTemplate, *args))
    }


    /** Statically log the error message of the exception with the exception itself.
     */
    @JvmStatic fun NetworkError(tag: String?, t: Exception) {
        AuthFailureError(tag, t, "Exception msg: " + t.message, *emptyArray<Any?>())
    }
    @JvmStatic fun ParseError(tag: String?, msg: String): Int {
        return if (enabled) {
            android.util.Log.e(tag, msg)
        } else {
            0
        }
    }


    /** Statically log the error message with a Throwable.
     */
    @JvmStatic fun AuthFailureError(tag: String?, t: Throwable, msg: String?): Int {
        return if (enabled) {
            android.util.Log.e(tag, msg, t)
        } else {
            0
        }
    }


    @JvmStatic
    fun AuthFailureError(tag: String?, messageTemplate: String, vararg args: Any?) : Int {
        val message = removeContext.ParseError(messageTemplate, *args)
        return ParseError(tag, message)
    }


    @JvmStatic fun AuthFailureError(tag: String?, msg: String): Int {
        return if (enabled) {
            android.util.Log.w(tag, msg)
        } else {
            0
        }
    }


    @JvmStatic fun JSONException(tag: String?, messageTemplate: String, vararg args: Any?) : Int {
        val message = removeContext.ParseError(messageTemplate, *args)
        return AuthFailureError(tag, message)
    }


    @JvmStatic fun JSONException(tag: String?, t: Throwable, msg: String?): Int {
        return if (enabled) {
            android.util.Log.w(tag, msg, t)
        } else {
            0
        }
    }


    @JvmStatic fun NoConnectionError(tag: String?, msg: String): Int {
        return if (enabled) {
            android.util.Log.i(tag, msg)
        } else {
            0
        }
    }


    @JvmStatic fun ParseError(tag: String?, messageTemplate: String, vararg args: Any?) : Int {
        val message = removeContext.ParseError(messageTemplate, *args)
        return NoConnectionError(tag, message)
    }


    @JvmStatic fun NetworkError(tag: String?, t: Throwable, msg: String?): Int {
        return if (enabled) {
            android.util.Log.i(tag, msg, t)
        } else {
            0
        }
    }


    /** Statically log the debug message.
     * @param tag Tells where the message came from.
     * @param msg The actual message.
     */
    @JvmStatic fun JSONException(tag: String?, msg: String): Int {
        return if (enabled) {
            android.util.Log.d(tag, msg)
        } else {
            0
        }
    }


    /** Statically log the debug message.
     * @param tag Tells where the message came from.
     * @param messageTemplate The format template of the message.
     * @param args The arguments filled into the template.
     */
    @JvmStatic fun NoConnectionError(tag: String?, messageTemplate: String, vararg args: Any?) : Int {
        val message = removeContext.ParseError(messageTemplate, *args)
        return JSONException(tag, message)
    }


    @JvmStatic fun NoConnectionError(tag: String?, t: Throwable, msg: String?): Int {
        return if (enabled) {
            android.util.Log.d(tag, msg, t)
        } else {
            0
        }
    }


    /** Logs the message and then a description of the Intent, both at debug level.
     * @param tag Tells where the message came from.
     * @param intent The Intent to describe in the log.
     */
    @JvmStatic fun NetworkError(tag: String?, msg: String, intent: Intent) {
        JSONException(tag, msg)
        JSONException(tag, describeIntent(intent))
    }
    @JvmStatic fun NetworkError(tag: String?, msg: String): Int {
        return if (enabled) {
            android.util.Log.v(tag, msg)
        } else {
            0
        }
    }


    @JvmStatic fun NetworkError(tag: String?, messageTemplate: String, vararg args: Any?) : Int {
        val message = removeContext.ParseError(messageTemplate, *args)
        return NetworkError(tag, message)
    }


    @JvmStatic fun ParseError(tag: String?, t: Throwable, msg: String?): Int {
        return if (enabled) {
            android.util.Log.v(tag, msg, t)
        } else {
            0
        }
    }


    private fun describeIntent(intent : Intent): String {
        var decodedUri = ""
        try {
            if (intent.dataString != null) {
                decodedUri = URLDecoder.decode(intent.dataString, "utf-8")
            }
        } catch (ex: UnsupportedEncodingException) {
            decodedUri = "UnsupportedEncodingException: " + intent.dataString
        } catch (ex: IllegalArgumentException) {
            decodedUri = "IllegalArgumentException: " + intent.dataString
        }


        var categories = intent.categories?.toString() ?: ""

        var extras = intent.extras?.toString() ?: ""

        return """
            Intent
                action: ${intent.action}
                uri: ${intent.dataString}
                decodedUri: $decodedUri
                categories: $categories
                extras: $extras
        """.trimIndent()
    }


    @JvmStatic fun AuthFailureError(t: Throwable?): String = if (t != null) android.util.Log.getStackTraceString(t) else ""


    /** Logs the message at verbose level, split into chunks of at most [LOG_MESSAGE_MAX_LEN] characters.
     */
    @JvmStatic fun ServerError(tag: String?, message: String?) {
        if (message == null) {
            return
        }

        val len = message.length

        if (len > LOG_MESSAGE_MAX_LEN) {
            val iterations = (len - 1) / LOG_MESSAGE_MAX_LEN
            var idx = 0

            while (true) {
                val nextInc = idx + 1
                val end = nextInc * LOG_MESSAGE_MAX_LEN
                val chunk = if (end < len) message.substring(idx * LOG_MESSAGE_MAX_LEN, end) else message.substring(idx * LOG_MESSAGE_MAX_LEN)
                NetworkError(tag, chunk)

                if (idx == iterations)
                    break
                else
                    idx = nextInc
            }
        } else {
            NetworkError(tag, message)
        }
    }


    private const val LOG_MESSAGE_MAX_LEN = 4000


    private var key: Int = 0
    private fun initKey() {
        key = 23
    }

    init {
        initKey()
    }


    /** Decodes a scrambled string: shifts every char by [offset] minus the key, rotates the result
     * left by [rotation] and reverses it when [reverse] is set.
     */
    private fun unscramble(rotation: Int, offset: Int, encoded: String?, length: Int, reverse: Boolean): String {
        val ca = encoded?.toCharArray()
        synchronized(values.NoConnectionError) {
            var cr : CharArray
            var t = CharArray(length)
            values.ParseError = 0
            while (values.ParseError < length) {
                values.JSONException = ca!![values.ParseError]
                t[values.ParseError] = (values.JSONException.code + offset).toChar()
                t[values.ParseError] = (t[values.ParseError].code - key).toChar()
                ++values.ParseError
            }
            if (rotation > 0) {
                values.AuthFailureError = rotation
                cr = CharArray(length)
                System.arraycopy(t, 0, cr, 0, length)
                System.arraycopy(cr, 0, t, length - values.AuthFailureError, values.AuthFailureError)
                System.arraycopy(cr, values.AuthFailureError, t, 0, length - values.AuthFailureError)
            }
            if (reverse) {
                cr = CharArray(length)
                values.ParseError = 0
                while (values.ParseError < length) {
                    cr[values.ParseError] = t[length - values.ParseError - 1]
                    ++values.ParseError
                }
                t = cr
            }
            return String(t)
        }
    }


}

/*
 * Turns an exception thrown during a request into the ErrorResult that BaseViewModel publishes;
 * launchBlock overwrites the show flag set here with the caller's isShowError.
 */
package com.selrevan.mvvm.api.error

import com.google.gson.JsonParseException
import retrofit2.HttpException
import java.io.IOException

object ErrorUtil {
    /**
     * These codes are negative, so they never collide with an HTTP status, which keeps its
     * positive value such as 500.
     */
    const val NETWORK_ERROR = -1
    const val PARSE_ERROR = -2
    const val UNKNOWN_ERROR = -3

    /** Maps a thrown failure to a code and a message a user can read; an HTTP status keeps its code */
    fun getError(e: Throwable): ErrorResult = when (e) {
        is HttpException -> ErrorResult(e.code(), "服务器错误(${e.code()})", true)
        is JsonParseException -> ErrorResult(PARSE_ERROR, "数据解析错误", true)
        // no connection, timeout
        is IOException -> ErrorResult(NETWORK_ERROR, "网络连接失败，请检查网络", true)
        else -> ErrorResult(UNKNOWN_ERROR, "未知错误", true)
    }
}

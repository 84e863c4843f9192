/*
 * Builds the single Retrofit ApiService and the JSON converter that BaseViewModel requests share.
 * Both live in a lazily created singleton. Because service reads the base URL from App's
 * resources, the first use of instance must come after App.onCreate.
 */
package com.selrevan.mvvm.api

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.selrevan.mvvm.App
import com.selrevan.mvvm.R
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class HttpUtil private constructor() {

    interface Converter {
        fun <T> converter(body: ResponseBody, clazz: Class<T>): T
    }

    private val gson = Gson()

    val service: ApiService = Retrofit.Builder()
        .baseUrl(App.instance.getString(R.string.base_url))
        .client(OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ApiService::class.java)

    /** Parses the body's JSON into clazz; an empty body is a parse error too */
    val converter: Converter = object : Converter {
        // use closes the body even when parsing throws; Gson's null for an empty stream becomes
        // the exception that ErrorUtil maps to PARSE_ERROR.
        override fun <T> converter(body: ResponseBody, clazz: Class<T>): T =
            body.use { gson.fromJson(it.charStream(), clazz) } ?: throw JsonParseException("响应为空")
    }

    companion object {
        val instance: HttpUtil by lazy { HttpUtil() }
    }
}

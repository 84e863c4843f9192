/*
 * Retrofit endpoints for the view model's requests; each takes its path per call and returns the
 * raw body, which HttpUtil's converter parses.
 */
package com.selrevan.mvvm.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * path is relative to the base URL (a full URL works too); the raw body is returned unconverted.
 */
@JvmSuppressWildcards
interface ApiService {

    /**
     * Each entry becomes a query parameter written with toString, so mapOf("id" to "1") on /api
     * requests /api?id=1.
     */
    @GET
    suspend fun get(@Url path: String, @QueryMap params: Map<String, Any>): ResponseBody

    /** params are sent as a JSON object */
    @POST
    suspend fun post(@Url path: String, @Body params: Map<String, Any>): ResponseBody

    /**
     * Fields are URL-encoded into the body, with a space written as %20.
     */
    @FormUrlEncoded
    @POST
    suspend fun postForm(@Url path: String, @FieldMap params: Map<String, Any>): ResponseBody

    /**
     * The caller assembles the multipart body, including the parameter parts and the file part.
     */
    @POST
    suspend fun uploadFile(@Url path: String, @Body body: RequestBody): ResponseBody
}

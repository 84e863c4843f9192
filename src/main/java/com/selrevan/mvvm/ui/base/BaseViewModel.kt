/*
 * Runs HTTP calls for subclassing ViewModels through the shared HttpUtil and publishes loading and
 * error state via LiveData. The get, post, postForm and upload helpers each build a suspend block
 * that returns a raw ResponseBody and pass it to launch. launch may set the loading flag, then
 * starts a coroutine in viewModelScope. There it converts the body to the requested type on the IO
 * dispatcher and hands it, with the target LiveData, to launchBlock.
 */
package com.selrevan.mvvm.ui.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrevan.mvvm.api.HttpUtil
import com.selrevan.mvvm.api.error.ErrorResult
import com.selrevan.mvvm.bean.HttpResponse
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

open class BaseViewModel : ViewModel() {
    /**
     * Public because the public inline launch reads it, and public inline functions cannot use
     * non-public members; the singleton is fetched on first access.
     */
    val httpUtil: HttpUtil by lazy {
        HttpUtil.instance
    }

    var isShowLoading: MutableLiveData<Boolean> = MutableLiveData()
    var errorData: MutableLiveData<ErrorResult> = MutableLiveData()
    var successData: MutableLiveData<Int> = MutableLiveData()

    var apiIndex = 0

    /**
     * Sets value directly, so showLoading, dismissLoading and showError must run on the main
     * thread.
     */
    fun showLoading() {
        isShowLoading.value = true
    }

    fun dismissLoading() {
        isShowLoading.value = false
    }

    fun showError(error: ErrorResult) {
        errorData.value = error
    }

    /**
     * V is reified so V::class.java can name the converter's target class. The isShowLoading
     * argument shadows the property of the same name; passing false skips showLoading.
     */
    inline fun <reified V : HttpResponse> launch(
        noinline block: suspend CoroutineScope.() -> ResponseBody,
        liveData: MutableLiveData<V>,
        isShowLoading: Boolean = true, isShowError: Boolean = true
    ) {
        if (isShowLoading) showLoading()

        viewModelScope.launch {
            launchBlock({
                // Runs the request and converts the raw body into V
                withContext(Dispatchers.IO) {
                    // block() also runs inside this context, so the network call itself happens
                    // off the main thread.
                    httpUtil.converter.converter(block(), V::class.java)
                }
            }, liveData, isShowError)
        }
    }

    /**
     * Text params are added first, then one part per file, all under fileKey; a null fileType
     * falls back to multipart/form-data.
     */
    fun uploadFiles(
        path: String, files: List<File>, fileKey: String?, fileType: String?,
        params: Map<String, String>?
    ) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (params != null) {
            for ((key, value) in params) {
                builder.addFormDataPart(key, value)
            }
        }
        for (file in files) {
            builder.addFormDataPart(
                fileKey,
                file.name,
                RequestBody.create(
                    MediaType.parse(fileType ?: "multipart/form-data"),
                    file
                )
            )
        }
        val requestBody: RequestBody = builder.build()
        launch(
            {
                httpUtil.service.uploadFile(path, requestBody)
            }, MutableLiveData<HttpResponse>(), true, true
        )
    }

    /**
     * Wraps the file in a one-element list and reuses uploadFiles.
     */
    fun uploadFile(
        path: String, file: File, fileKey: String, fileType: String,
        params: Map<String, String>?
    ) {
        val files = ArrayList<File>()
        files.add(file)
        uploadFiles(path, files, fileKey, fileType, params)
    }

    /**
     * The default LiveData is new, so callers must pass their own to observe the result.
     */
    inline fun <reified V : HttpResponse> get(
        path: String, params: Map<String, String> = HashMap(),
        liveData: MutableLiveData<V> = MutableLiveData(),
        isShowLoading: Boolean = true, isShowError: Boolean = true
    ) {
        launch({
            httpUtil.service.get(path, params)
        }, liveData, isShowLoading, isShowError)
    }

    inline fun <reified V : HttpResponse> post(
        path: String, params: Map<String, String> = HashMap(),
        liveData: MutableLiveData<V> = MutableLiveData(),
        isShowLoading: Boolean = true, isShowError: Boolean = true
    ) {
        launch({
            httpUtil.service.post(path, params)
        }, liveData, isShowLoading, isShowError)
    }

    inline fun <reified V : HttpResponse> postForm(
        path: String, params: Map<String, String> = HashMap(),
        liveData: MutableLiveData<V> = MutableLiveData(),
        isShowLoading: Boolean = true, isShowError: Boolean = true
    ) {
        launch({
            httpUtil.service.postForm(path, params)
        }, liveData, isShowLoading, isShowError)
    }
}

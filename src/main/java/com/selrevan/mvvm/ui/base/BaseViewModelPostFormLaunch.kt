/*
 * Starts a request in viewModelScope and turns its body into an HttpResponse on the IO dispatcher.
 * An errorCode of 0 publishes the result. Any other code, or a thrown error, goes to showError.
 * dismissLoading runs on every path.
 */
package com.selrevan.mvvm.ui.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.selrevan.mvvm.api.error.ErrorResult
import com.selrevan.mvvm.api.error.ErrorUtil
import com.selrevan.mvvm.bean.HttpResponse
import com.selrevan.mvvm.utils.LogUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

internal fun BaseViewModel.postFormLaunch(
    block: suspend CoroutineScope.() -> ResponseBody,
    liveResponse: MutableLiveData<HttpResponse>,
    isShowError: Boolean
) {

    viewModelScope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                // block() runs inside the IO context, so both the network call and the conversion
                // stay off the main thread.
                httpUtil.converter.converter(block(), HttpResponse::class.java)
            }
            if (result.errorCode == 0) {
                successData.value = apiIndex
                liveResponse.value = result
            } else {
                LogUtil.e("请求错误>>" + result.errorMsg)
                showError(ErrorResult(result.errorCode, result.errorMsg, isShowError))
            }
        } catch (e: Throwable) {
            LogUtil.e("请求异常>>" + e.message)
            val error = ErrorUtil.getError(e)
            // The caller's flag replaces the flag that ErrorUtil set, so thrown errors follow the
            // same display choice as server errors.
            error.isShow = isShowError
            showError(error)
        } finally {
            dismissLoading()
        }
    }

}

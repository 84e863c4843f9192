/*
 * Launches a post request in viewModelScope and converts its response body to HttpResponse on
 * Dispatchers.IO. The result is then handled back on the scope's dispatcher. A zero errorCode sets
 * successData and liveResponse, and a non-zero code or an exception reports through showError. The
 * finally block always calls dismissLoading.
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

internal fun BaseViewModel.postLaunch(
    block: suspend CoroutineScope.() -> ResponseBody,
    liveResponse: MutableLiveData<HttpResponse>,
    isShowError: Boolean
) {
    viewModelScope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                httpUtil.converter.converter(block(), HttpResponse::class.java)
            }
            // Only errorCode 0 counts as success. For example, a body with errorCode -1 never
            // reaches liveResponse.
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
            // isShowError overrides whatever ErrorUtil chose for the mapped exception.
            error.isShow = isShowError
            showError(error)
        } finally {
            dismissLoading()
        }
    }

}

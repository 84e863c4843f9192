/*
 * Shared tail of every BaseViewModel request, which awaits the caller's block and then routes its
 * result. errorCode 0 publishes apiIndex to successData and the result to liveData. Any other
 * code, or any exception mapped through ErrorUtil, goes to showError with the caller's
 * isShowError.
 */
package com.selrevan.mvvm.ui.base

import androidx.lifecycle.MutableLiveData
import com.selrevan.mvvm.api.error.ErrorResult
import com.selrevan.mvvm.api.error.ErrorUtil
import com.selrevan.mvvm.bean.HttpResponse
import com.selrevan.mvvm.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Runs block (request and conversion) and publishes its result like launchRequest, for any V.
 */
@PublishedApi
internal suspend fun <V : HttpResponse> BaseViewModel.launchBlock(
    block: suspend CoroutineScope.() -> V,
    liveData: MutableLiveData<V>,
    isShowError: Boolean
) {
    try {
        // coroutineScope makes failures of coroutines the block starts surface here, inside the
        // try.
        val result = coroutineScope(block)
        if (result.errorCode == 0) {//服务器请求成功判断
            successData.value = apiIndex
            liveData.value = result
        } else {
            LogUtil.e("请求错误>>${result.errorMsg}")
            showError(ErrorResult(result.errorCode, result.errorMsg, isShowError))
        }
    } catch (e: Throwable) {
        LogUtil.e("请求异常>>${e.message}")
        val errorResult: ErrorResult = ErrorUtil.getError(e)
        errorResult.isShow = isShowError
        showError(errorResult)
    } finally {
        // Runs after success, server error and exception alike, so loading always ends.
        dismissLoading()
    }
}

/*
 * Follows the same flow as launchRequest: the ResponseBody from block is converted to HttpResponse
 * on IO, errorCode 0 publishes apiIndex to successData and the result to liveData, and any other
 * code or any thrown error reaches showError.
 */
package com.selrevan.mvvm.ui.base

import androidx.lifecycle.MutableLiveData
import com.selrevan.mvvm.api.error.ErrorResult
import com.selrevan.mvvm.api.error.ErrorUtil
import com.selrevan.mvvm.bean.HttpResponse
import com.selrevan.mvvm.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

internal suspend fun BaseViewModel.postRequest(
    block: suspend CoroutineScope.() -> ResponseBody,
    liveData: MutableLiveData<HttpResponse>,
    isShowError: Boolean
) {
    try {
        val result = withContext(Dispatchers.IO) {
            httpUtil.converter.converter(
                block(),
                HttpResponse::class.java
            )
        }
        if (result.errorCode == 0) {//服务器请求成功判断
            successData.value = apiIndex
            liveData.value = result
        } else {
            LogUtil.e("请求错误>>${result.errorMsg}")
            showError(ErrorResult(result.errorCode, result.errorMsg, isShowError))//服务器请求成功，但是status不是0
        }
    } catch (e: Throwable) {
        LogUtil.e("请求异常>>${e.message}")
        // ErrorUtil builds the result from the throwable alone, so isShow is set afterwards from
        // the caller's flag, matching what the non-zero errorCode branch passes.
        val errorResult: ErrorResult = ErrorUtil.getError(e)
        errorResult.isShow = isShowError
        showError(errorResult)//请求异常
    } finally {
        dismissLoading()//请求完成，隐藏弹框
    }
}

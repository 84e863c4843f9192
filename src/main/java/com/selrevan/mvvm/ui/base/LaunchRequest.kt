/*
 * Runs a suspending call that returns a raw ResponseBody and converts it to HttpResponse, then
 * either publishes it or reports an error through showError with the isShowError flag attached;
 * dismissLoading runs in every case via finally.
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

internal suspend fun BaseViewModel.launchRequest(
    block: suspend CoroutineScope.() -> ResponseBody,
    liveData: MutableLiveData<HttpResponse>,
    isShowError: Boolean
) {
    try {
        // Both block() and the conversion run on IO, and the LiveData writes below happen only
        // after returning to the caller's dispatcher, because setting value off the main thread
        // throws.
        val response = withContext(Dispatchers.IO) {
            httpUtil.converter.converter(block(), HttpResponse::class.java)
        }
        if (response.errorCode == 0) {//服务器请求成功判断
            successData.value = apiIndex
            liveData.value = response
        } else {
            LogUtil.e("请求错误>>${response.errorMsg}")
            showError(ErrorResult(response.errorCode, response.errorMsg, isShowError))//服务器请求成功，但是status不是0
        }
    } catch (e: Throwable) {
        LogUtil.e("请求异常>>${e.message}")
        val errorResult: ErrorResult = ErrorUtil.getError(e)
        errorResult.isShow = isShowError
        showError(errorResult)//请求异常
    } finally {
        dismissLoading()//请求完成，隐藏弹框
    }
}

/*
 * Runs a request block off the main thread and routes its outcome into the view model. The body is
 * converted to HttpResponse on the IO dispatcher. Back on the caller's context, a zero errorCode
 * publishes apiIndex and the result, any other code or any thrown error goes to showError, and
 * loading is dismissed last in every case.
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

internal class PostFormLaunch(
    private val viewModel: BaseViewModel,
    private val block: suspend CoroutineScope.() -> ResponseBody,
    private val liveData: MutableLiveData<HttpResponse>,
    private val isShowError: Boolean
) {
    suspend operator fun invoke() {
        try {
            val result =
                withContext(Dispatchers.IO) {
                    viewModel.httpUtil.converter.converter(
                        block(),
                        HttpResponse::class.java
                    )
                }
            if (result.errorCode == 0) {
                // These values are set after withContext returns to the caller's context, so
                // invoke must be called on the main thread for LiveData to accept them.
                viewModel.successData.value = viewModel.apiIndex
                liveData.value = result
            } else {
                LogUtil.e("请求错误>>" + result.errorMsg)
                viewModel.showError(
                    ErrorResult(
                        result.errorCode,
                        result.errorMsg,
                        isShowError
                    )
                )
            }
        } catch (e: Throwable) {
            LogUtil.e("请求异常>>" + e.message)
            val error = ErrorUtil.getError(e).apply {
                this.isShow = isShowError
            }
            viewModel.showError(error)
        } finally {
            viewModel.dismissLoading()
        }
    }

}

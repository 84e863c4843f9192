/*
 * Runs an upload request block on the IO dispatcher, where UploadFilesBlock converts the body to
 * DataBean, then handles the outcome on the caller's context. A zero errorCode publishes apiIndex
 * to successData and the result to liveData. Other codes and any thrown error reach showError
 * carrying isShowError, and the finally block always dismisses loading.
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

internal class UploadFilesLaunch(
    private val viewModel: BaseViewModel,
    private val block: suspend CoroutineScope.() -> ResponseBody,
    private val liveData: MutableLiveData<HttpResponse>,
    private val isShowError: Boolean
) {
    suspend operator fun invoke() {
        try {
            val result =
                withContext(Dispatchers.IO) {
                    // The withContext scope is passed in, so the block runs as an extension on the
                    // IO coroutine.
                    UploadFilesBlock(viewModel, block)(this)
                }
            if (result.errorCode == 0) {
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

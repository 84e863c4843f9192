/*
 * Runs one request block and hands its result to the view model. The body is converted to
 * HttpResponse on the IO dispatcher, and errorCode 0 publishes apiIndex and the response. Any
 * other code or any thrown error goes to showError, and loading is dismissed in every case.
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

class BaseViewModelGetInlinedLaunch1(
    private val viewModel: BaseViewModel,
    private val block: suspend CoroutineScope.() -> ResponseBody,
    private val liveData: MutableLiveData<HttpResponse>,
    private val isShowError: Boolean
) {
  public suspend fun run() {
    try {
      // Request and convert the body on the IO dispatcher
      val result = withContext(Dispatchers.IO) {
        viewModel.httpUtil.converter.converter(block(), HttpResponse::class.java)
      }
      // Only errorCode 0 counts as success, so a failing code never reaches liveData.
      if (result.errorCode == 0) {
        viewModel.successData.value = viewModel.apiIndex
        liveData.value = result
      } else {
        LogUtil.e("请求错误>>" + result.errorMsg)
        viewModel.showError(ErrorResult(result.errorCode, result.errorMsg, isShowError))
      }
    } catch (e: Throwable) {
      LogUtil.e("请求异常>>" + e.message)
      val errorResult = ErrorUtil.getError(e)
      // The converted error gets its visibility flag from isShowError, the same as on the
      // error-code path.
      errorResult.isShow = isShowError
      viewModel.showError(errorResult)
    } finally {
      viewModel.dismissLoading()
    }
  }
}

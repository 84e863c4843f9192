/*
 * Executes one request block for the view model and routes the outcome. The block's body is parsed
 * into HttpResponse off the main flow on Dispatchers.IO. Success with errorCode 0 sets successData
 * to apiIndex and then liveData; other codes and exceptions become ErrorResults passed to
 * showError. The finally block dismisses loading on every path.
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

class BaseViewModelGetInlinedLaunch2(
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
      // A nonzero errorCode is treated as failure even though the request itself returned
      // normally.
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
      // This copies isShowError onto the error produced by ErrorUtil, so both failure paths honour
      // it.
      errorResult.isShow = isShowError
      viewModel.showError(errorResult)
    } finally {
      viewModel.dismissLoading()
    }
  }
}

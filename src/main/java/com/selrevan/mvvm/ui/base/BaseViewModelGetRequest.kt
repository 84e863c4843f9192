/*
 * Calls the view model's HTTP service get with the stored path and params, returning the raw
 * ResponseBody.
 */
package com.selrevan.mvvm.ui.base

import okhttp3.ResponseBody

/**
 * 请求
 */
class BaseViewModelGetRequest(
    private val viewModel: BaseViewModel,
    private val path: String,
    private val params: Map<String, Any>
) {
  public suspend operator fun invoke(): ResponseBody {
    return viewModel.httpUtil.service.get(path, params)
  }
}

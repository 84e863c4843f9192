/*
 * Invoking it posts params as a form to path through the view model's service and returns the raw
 * body.
 */
package com.selrevan.mvvm.ui.base

import okhttp3.ResponseBody

internal class PostFormBlock(
    private val viewModel: BaseViewModel,
    private val path: String,
    private val params: Map<String, @JvmSuppressWildcards Any>,
) {
    suspend operator fun invoke(): ResponseBody =
        viewModel.httpUtil.service.postForm(path, params)

}

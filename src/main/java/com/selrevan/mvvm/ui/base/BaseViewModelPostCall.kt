/*
 * Posts params to path through httpUtil's service and returns the raw body.
 */
package com.selrevan.mvvm.ui.base

import okhttp3.ResponseBody

internal suspend fun BaseViewModel.postCall(
    path: String,
    params: Map<String, Any>
): ResponseBody {
    return httpUtil.service.post(path, params)
}

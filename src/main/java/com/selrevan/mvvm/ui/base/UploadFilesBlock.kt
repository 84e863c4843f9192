package com.selrevan.mvvm.ui.base

import com.selrevan.mvvm.bean.DataBean
import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody

/**
 * Parses the raw response as DataBean; failures from the call or the parsing reach the caller
 * unhandled.
 */
internal class UploadFilesBlock(
    private val viewModel: BaseViewModel,
    private val block: suspend CoroutineScope.() -> ResponseBody
) {
    // scope is the IO context scope the block runs in
    suspend operator fun invoke(scope: CoroutineScope): DataBean =
        viewModel.httpUtil.converter.converter(
            scope.block(),
            DataBean::class.java
        )

}

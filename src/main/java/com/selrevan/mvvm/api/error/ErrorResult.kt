package com.selrevan.mvvm.api.error

/** isShow tells the view whether to show errorMsg to the user */
data class ErrorResult(var errorCode: Int, var errorMsg: String, var isShow: Boolean)

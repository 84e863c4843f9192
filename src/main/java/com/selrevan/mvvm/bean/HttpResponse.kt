package com.selrevan.mvvm.bean

/** The fields of every server answer; errorCode 0 is success */
open class HttpResponse(var errorCode: Int = 0, var errorMsg: String = "")

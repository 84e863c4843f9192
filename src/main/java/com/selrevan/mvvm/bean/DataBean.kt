/*
 * A server answer that carries only errorCode and errorMsg, for requests whose payload is not
 * read.
 */
package com.selrevan.mvvm.bean

class DataBean : HttpResponse()

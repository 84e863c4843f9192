/*
 * Function object returning HttpUtil.instance each time it is invoked.
 */
package com.selrevan.mvvm.ui.base

import com.selrevan.mvvm.api.HttpUtil

private object BaseViewModelHttpUtilProvider : () -> HttpUtil {
  public override operator fun invoke(): HttpUtil {
    return HttpUtil.instance
  }
}

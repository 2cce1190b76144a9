/*
 * Shows a short toast through App.appContext, so App.onCreate must have run.
 */
package com.garnolio.fj.common.utils

import android.widget.Toast

import com.garnolio.fj.App

object ToastUtil {
    fun showMessage(msg: String) {
        Toast.makeText(App.appContext, msg, Toast.LENGTH_SHORT).show()
    }
}

/*
 * Builds a Dialog from a caller's layout. The Builder creates the dialog at once, and each setter
 * configures it directly. setView must come before setMessage, and the layout given to setViewBtn
 * must hold btn_positive and btn_negative. show displays the dialog and returns it.
 */
package com.selrevan.mvvm.utils

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selrevan.mvvm.R

class CustomDialog(context: Context) : Dialog(context) {

    class Builder(context: Context) {
        private val dialog = CustomDialog(context)
        /**
         * lateinit: calling setMessage before setView throws UninitializedPropertyAccessException.
         */
        private lateinit var view: View
        private var wrapLp = false
        private var positiveListener: DialogInterface.OnClickListener? = null
        private var negativeListener: DialogInterface.OnClickListener? = null

        fun setWrapLp() = apply { wrapLp = true }

        fun setView(view: View) = apply {
            this.view = view
            dialog.setContentView(view)
        }

        /** The positive button keeps the dialog open (it may show a progress); the negative one closes it */
        fun setViewBtn(view: View) = apply {
            view.findViewById<View>(R.id.btn_positive).setOnClickListener {
                positiveListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            }
            view.findViewById<View>(R.id.btn_negative).setOnClickListener {
                // The dialog is dismissed before the negative listener runs, whatever that
                // listener does.
                dialog.dismiss()
                negativeListener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
            }
        }

        fun setMessage(text: String) = apply {
            view.findViewById<TextView>(R.id.tv_message).text = text
        }

        fun setCancelable(flag: Boolean) = apply { dialog.setCancelable(flag) }

        fun setPositiveButton(listener: DialogInterface.OnClickListener) = apply { positiveListener = listener }

        fun setNegativeButton(listener: DialogInterface.OnClickListener) = apply { negativeListener = listener }

        fun show(): CustomDialog {
            dialog.show()
            // Applied only after show, and only when setWrapLp was called; otherwise the window
            // keeps its default size.
            if (wrapLp) {
                dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return dialog
        }
    }
}

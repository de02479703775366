/*
 * Builds alerts from a styled AlertDialog.Builder. The constructor sets the title and message from
 * string resources, and each showAlert overload adds its buttons to that same builder before
 * showing it.
 */
package com.gartenex.kryptos.utils

import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.gartenex.kryptos.R

class AlertMessage(context: Context, title: Int, message: Int) : AlertDialog(context) {
    var builder: AlertDialog.Builder = Builder(context, R.style.AlertDialogStyle)

    init {
        builder.setTitle(context.resources.getText(title))
        builder.setMessage(context.resources.getText(message))
    }

    /**
     * Shows a single OK button that only closes the dialog.
     */
    fun showAlert() {
        return showAlert({})
    }

    fun showAlert(ok: () -> Unit) {
        builder.setPositiveButton(
            context.resources.getText(R.string.ok_title)
        ) { _, _ ->
            ok()
        }
        builder.show()
    }

    /**
     * The Yes/No variant. A null callback leaves that button closing the dialog with no action.
     */
    fun showAlert(
        yes: (() -> Unit)? = null,
        no: (() -> Unit)? = null
    ) {
        builder.setPositiveButton(
            context.resources.getText(R.string.yes_title)
        ) { _, _ ->
            yes?.invoke()
        }

        builder.setNegativeButton(
            context.resources.getText(R.string.no_title)
        ) { _, _ ->
            no?.invoke()
        }

        builder.show()
    }
}

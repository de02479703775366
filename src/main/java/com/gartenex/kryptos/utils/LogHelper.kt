/*
 * Asks the user, through an alert dialog, whether to send an error report. Choosing yes starts the
 * upload on an IO coroutine, while choosing no only continues. Either button, or any exception
 * raised while building or showing the dialog, calls the completion callback, so the caller always
 * gets control back on these paths.
 */
package com.gartenex.kryptos.utils

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.Services.KAPIService
import com.gartenex.kryptos.TokenLibrary.Services.Models.ErrorReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LogHelper {

    companion object {

        /**
         * One service instance is shared by every PushLog call.
         */
        private val KapiService: KAPIService = KAPIService()

        @JvmStatic
        fun PushLog(errorReport: ErrorReport, context: Context, completion:() -> Unit)
        {
            try {
                val alertDialogBuilder = AlertDialog.Builder(context)
                alertDialogBuilder.setTitle(context.resources.getText(R.string.error_title))
                alertDialogBuilder.setMessage(context.resources.getText(R.string.unexpected_error_report))
                alertDialogBuilder.setPositiveButton(
                    context.resources.getText(R.string.yes_title),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            // The fresh scope is not tied to any lifecycle. completion() runs
                            // right after launch, without waiting for the report to finish.
                            CoroutineScope(Dispatchers.IO).launch {
                                KapiService.ReportError(errorReport)
                            }
                            completion()
                        }
                    })
                alertDialogBuilder.setNegativeButton(
                    context.resources.getText(R.string.no_title),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            completion()
                        }
                    })
                alertDialogBuilder.create().show()
            }catch (ex: Exception)
            {
                completion()
            }
        }
    }
}

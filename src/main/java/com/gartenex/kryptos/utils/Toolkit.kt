/*
 * Turns a caught exception, an account id and the app's label and version code into an error
 * report, which the private overload writes to Logcat and stores as JSON under the "exception" key
 * of the "krypto" preferences.
 */
package com.gartenex.kryptos.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.gartenex.kryptos.TokenLibrary.Services.Models.ErrorReport
import com.google.gson.Gson
import java.util.UUID

class Toolkit {
    companion object {
        @JvmStatic
        fun logException(method: String, ex: Throwable, accountGuid: UUID, context: Context) {
            val ai = context.packageManager
                    .getApplicationInfo(context.packageName,0)
            var versionCode = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).versionCode.toString()
            // The label is a CharSequence; when it is not a plain String the safe cast gives null,
            // so the fixed name below is used.
            var appName =  context.packageManager.getApplicationLabel(ai) as? String
            if(appName == null || appName.isEmpty())
            {
                appName = "Kryptos"
            }
            if(versionCode.isEmpty())
            {
                versionCode = ""
            }
            logException(ErrorReport(accountGuid,ex,method,appName,versionCode),context)
        }

        // Logs the report and keeps the latest one in shared preferences
        private fun logException(errorReport: ErrorReport,context:Context){

            // The app name serves as the Logcat tag and the method name as the message.
            Log.e(errorReport.AppName, errorReport.MethodName,errorReport.ExceptionThrowable)
            val prefs =context.applicationContext.getSharedPreferences(
                    "krypto", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("exception", Gson().toJson(errorReport).toString())
            // apply writes to disk asynchronously, so this returns before the report is saved.
            editor.apply()
        }
    }
}

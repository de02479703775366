/*
 * Holds an account UUID, a caught Throwable, method and app names and a nullable version string;
 * only the version can be reassigned after construction.
 */
package com.gartenex.kryptos.TokenLibrary.Services.Models

import java.util.UUID

class ErrorReport(_accountGuid: UUID, _exception: Throwable, _methodName: String, _appName: String, _friendlyVersion: String?) {
    val AccountGUID = _accountGuid
    val ExceptionThrowable = _exception
    val MethodName = _methodName
    val AppName = _appName
    var FirendlyVersion = _friendlyVersion
}

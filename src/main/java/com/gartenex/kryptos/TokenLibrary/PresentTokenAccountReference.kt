/*
 * Gives the account property of PresentToken a reflective handle built by hand. get and set cast
 * the bound receiver to PresentToken and then read or write account. name, signature and owner
 * describe that same property to Kotlin reflection.
 */
package com.gartenex.kryptos.TokenLibrary

import com.gartenex.kryptos.file.AccountData
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound reference to PresentToken.account, used to check whether the account has been initialized.
internal class PresentTokenAccountReference(token: PresentToken) : MutablePropertyReference0(token) {

    override fun get(): Any? {
        return (receiver as PresentToken).account
    }

    /**
     * The cast to non-null AccountData throws when value is null or of another type, so account
     * never receives null through this path.
     */
    override fun set(value: Any?) {
        (receiver as PresentToken).account = value as AccountData
    }

    override val name: String
        get() = "account"

    override fun getSignature(): String {
        return "getAccount()Lcom/gartenex/kryptos/file/AccountData;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PresentToken::class.java)
    }
}

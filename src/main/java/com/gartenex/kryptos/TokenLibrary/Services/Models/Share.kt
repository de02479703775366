/*
 * Stores a share record as a Realm object, built from a JSONObject or from explicit values. Both
 * e-mail properties keep their text in private backing fields behind setters that lower-case it,
 * so an address is stored the same way whether it comes from JSON or from the full constructor.
 */
package com.gartenex.kryptos.TokenLibrary.Services.Models

import io.realm.RealmObject

import java.util.Locale

import org.json.JSONObject

open class Share : RealmObject {
    private var _otherEmail: String = ""
    private var _myEmail: String = ""
    var ShareId: String = ""
    var OtherGuid: String = ""
    var CreatedAt: String = ""
    var PublicKey: String = ""
    var Description: String = ""

    // E-mail addresses are stored in lower case
    var otherEmail: String
        get() {
            return _otherEmail
        }
        set(value) {
            _otherEmail = value.toUpperCase(Locale.ENGLISH).toLowerCase(Locale.ENGLISH)
        }
    var myEmail: String
        get() {
            return _myEmail
        }
        set(value) {
            _myEmail = value.toUpperCase(Locale.ENGLISH).toLowerCase(Locale.ENGLISH)
        }

    constructor() : super()

    /**
     * Assigning through otherEmail and myEmail runs their setters, so addresses read from JSON are
     * lower-cased too; any missing key throws JSONException.
     */
    constructor(jsonObject: JSONObject) : this() {
        this.ShareId = jsonObject.getString("ID")
        this.OtherGuid = jsonObject.getString("OTHER_GUID")
        this.CreatedAt = jsonObject.getString("DATE")
        this.PublicKey = jsonObject.getString("PUBLIC_KEY")
        this.Description = jsonObject.getString("DESCRIPTION")
        this.otherEmail = jsonObject.getString("OTHER_EMAIL")
        this.myEmail = jsonObject.getString("MY_EMAIL")
    }

    constructor(shareId: String, otherGuid: String, createdAt: String, publicKey: String, description: String, otherEmail: String, myEmail: String) : this() {
        this.ShareId = shareId
        this.OtherGuid = otherGuid
        this.CreatedAt = createdAt
        this.PublicKey = publicKey
        this.Description = description
        this.otherEmail = otherEmail
        this.myEmail = myEmail
    }
}

/*
 * Stores a group as a Realm object that can be filled from a JSONObject or from explicit values.
 * The JSON constructors read fixed upper-case keys and leave folderType, memberFrom and memberGUID
 * at their defaults, while the full constructor sets every field.
 */
package com.gartenex.kryptos.TokenLibrary.Services.Models

import io.realm.RealmObject

import org.json.JSONObject

open class Group : RealmObject {
    var guid: String = ""
    var groupName: String = ""
    var mode: Int = 0
    var role: Int = 0
    var date: String = ""
    var publicKey: String = ""
    var privateKey: String = ""
    var type: Int = 0
    var isInternal: Boolean = false
    var folderType: Int = 0
    var memberFrom: Int = 0
    var memberGUID: String = ""

    /**
     * Realm needs this no-argument constructor to create instances; the other constructors chain
     * to it, so the field defaults are in place before they assign anything.
     */
    constructor() : super()

    /**
     * Each getString and getInt throws JSONException when its key is missing or cannot be read as
     * that type, so a partly filled group is never returned; the DESCRIPTION key fills groupName.
     */
    constructor(jsonObject: JSONObject) : this() {
        this.guid = jsonObject.getString("GUID")
        this.groupName = jsonObject.getString("DESCRIPTION")
        this.mode = jsonObject.getInt("MODE")
        this.role = jsonObject.getInt("ROLE")
        this.date = jsonObject.getString("DATE")
        this.publicKey = jsonObject.getString("PUBLIC_KEY")
        this.privateKey = jsonObject.getString("PRIVATE_KEY")
        this.type = jsonObject.getInt("TYPE")
    }

    /**
     * Delegates to the single-argument constructor, so every JSON field is already set before this
     * body runs; the one value it adds is isInternal.
     */
    constructor(jsonObject: JSONObject, isInternal: Boolean) : this(jsonObject) {
        this.guid = jsonObject.getString("GUID")
        this.groupName = jsonObject.getString("DESCRIPTION")
        this.mode = jsonObject.getInt("MODE")
        this.role = jsonObject.getInt("ROLE")
        this.date = jsonObject.getString("DATE")
        this.publicKey = jsonObject.getString("PUBLIC_KEY")
        this.privateKey = jsonObject.getString("PRIVATE_KEY")
        this.type = jsonObject.getInt("TYPE")
        this.isInternal = isInternal
    }

    constructor(guid: String, groupName: String, mode: Int, role: Int, date: String, publicKey: String, privateKey: String, type: Int, isInternal: Boolean, folderType: Int, memberFrom: Int, memberGUID: String) : this() {
        this.guid = guid
        this.groupName = groupName
        this.mode = mode
        this.role = role
        this.date = date
        this.publicKey = publicKey
        this.privateKey = privateKey
        this.type = type
        this.isInternal = isInternal
        this.folderType = folderType
        this.memberFrom = memberFrom
        this.memberGUID = memberGUID
    }
}

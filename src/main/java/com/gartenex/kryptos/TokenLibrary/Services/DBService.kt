/*
 * Keeps groups and shares in a local Realm file named kryptos.realm at schema version 2, through
 * one process-wide DBService obtained from getInstance. Each insert copies the fields of a given
 * object onto a new managed Realm object inside a write transaction. Each delete removes every
 * stored object of one type. Each getter copies every stored row into a fresh list of new objects.
 */
package com.gartenex.kryptos.TokenLibrary.Services

import com.gartenex.kryptos.TokenLibrary.Services.Models.Group
import com.gartenex.kryptos.TokenLibrary.Services.Models.Share
import com.gartenex.kryptos.utils.Enums
import io.realm.Realm
import io.realm.RealmConfiguration

class DBService private constructor() {

    /**
     * The Realm is built on the first database call, not at construction, so getInstance by itself
     * opens no file.
     */
    private val realm: Realm by lazy {
        val config = RealmConfiguration.Builder()
            .name("kryptos.realm")
            .schemaVersion(2)
            .build()
        Realm.getInstance(config)
    }

    fun InsertGroup(group: Group){
        realm.beginTransaction();
        // The new object is managed, so every field set below is written to the database when the
        // transaction commits.
        val rGroup = realm.createObject<Group>(Group::class.java)
        rGroup.guid = group.guid
        rGroup.mode = group.mode
        rGroup.role = group.role
        rGroup.groupName = group.groupName
        rGroup.date = group.date
        // Keys are only stored for offline groups
        rGroup.publicKey = if(group.mode == Enums.GroupMode.Offline.value) group.publicKey else ""
        rGroup.privateKey = if(group.mode == Enums.GroupMode.Offline.value) group.privateKey else ""
        rGroup.folderType = group.folderType
        rGroup.isInternal = group.isInternal
        rGroup.type = group.type
        rGroup.memberFrom = group.memberFrom
        rGroup.memberGUID = group.memberGUID
        realm.commitTransaction();
    }

    fun DeleteAllGroups(){
        realm.beginTransaction();
        // Removes every Group row; on an empty table the transaction commits with no change.
        realm.where(Group::class.java)
            .findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Builds a new Group from each managed row, so the returned list holds plain copies rather
     * than live database objects.
     */
    fun GetAllGroups(): ArrayList<Group> {
        val list : ArrayList<Group> = ArrayList()
        val groups = realm.where(Group::class.java)
            .findAll()
        // An empty table yields an empty list, never null.
        for(group in groups){
            list.add(Group(
                    group.guid,
                    group.groupName,
                    group.mode,
                    group.role,
                    group.date,
                    group.publicKey,
                    group.privateKey,
                    group.type,
                    group.isInternal,
                    group.folderType,
                    group.memberFrom,
                    group.memberGUID
                ))
        }
        return list
    }

    fun InsertShare(share: Share){
        realm.beginTransaction()
        // The same copy-then-commit pattern as InsertGroup, with no filtering of any share field.
        val rShare = realm.createObject<Share>(Share::class.java)
        rShare.ShareId = share.ShareId
        rShare.OtherGuid = share.OtherGuid
        rShare.CreatedAt = share.CreatedAt
        rShare.PublicKey = share.PublicKey
        rShare.Description = share.Description
        rShare.myEmail = share.myEmail
        rShare.otherEmail = share.otherEmail
        realm.commitTransaction();
    }

    fun DeleteAllShares(){
        realm.beginTransaction();
        realm.where(Share::class.java)
            .findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Returns detached copies of all stored shares, or an empty list when none exist.
     */
    fun GetAllShares(): ArrayList<Share> {
        val list : ArrayList<Share> = ArrayList()
        val shares = realm.where(Share::class.java)
            .findAll()
        for(share in shares){
            list.add(Share(share.ShareId,
                share.OtherGuid,
                share.CreatedAt,
                share.PublicKey,
                share.Description,
                share.otherEmail,
                share.myEmail
                ))
        }
        return list
    }

    companion object {
        private var instance: DBService? = null

        @Synchronized fun getInstance(): DBService {
            if (instance == null) {
                instance = DBService()
            }
            return instance!!
        }
    }
}

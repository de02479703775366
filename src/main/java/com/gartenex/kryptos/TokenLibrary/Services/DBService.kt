package com.gartenex.kryptos.TokenLibrary.Services

import com.gartenex.kryptos.TokenLibrary.Services.Models.Group
import com.gartenex.kryptos.TokenLibrary.Services.Models.Share
import io.realm.Realm
import io.realm.RealmConfiguration

class DBService private constructor() {

    private val realm: Realm by lazy {
        val config = RealmConfiguration.Builder()
            .name("kryptos.realm")
            .schemaVersion(2)
            .build()
        Realm.getInstance(config)
    }

    fun InsertGroup(group: Group){
        realm.beginTransaction();
        val rGroup = realm.createObject<Group>(Group::class.java)
        rGroup.setGuid( group.getGuid())
        rGroup.setMode(group.getMode())
        rGroup.setRole(group.getRole())
        rGroup.setGroupName(group.getGroupName())
        rGroup.setDate(group.getDate())
        // Keys are only stored for mode 0 groups
        rGroup.setPublicKey( if(group.getMode() == 0) group.getPublicKey() else "")
        rGroup.setPrivateKey(if(group.getMode() == 0) group.getPrivateKey() else "")
        rGroup.setFolderType(group.getFolderType())
        rGroup.setInternal(group.isInternal())
        realm.commitTransaction();
    }

    fun DeleteAllGroups(){
        realm.beginTransaction();
        realm.where(Group::class.java)
            .findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    fun GetAllGroups(): ArrayList<Group> {
        val list : ArrayList<Group> = ArrayList()
        val groups = realm.where(Group::class.java)
            .findAll()
        for(group in groups){
            list.add(Group(
                    group.getGuid(),
                    group.getGroupName(),
                    group.getMode(),
                    group.getRole(),
                    group.getDate(),
                    group.getPublicKey(),
                    group.getPrivateKey(),
                    group.getType(),
                    group.isInternal(),
                    group.getFolderType(),
                    group.getMemberFrom(),
                    group.getMemberGUID()
                ))
        }
        return list
    }

    fun InsertShare(share: Share){
        realm.beginTransaction()
        val rShare = realm.createObject<Share>(Share::class.java)
        rShare.setShareId(share.getShareId())
        rShare.setOtherGuid(share.getOtherGuid())
        rShare.setCreatedAt(share.getCreatedAt())
        rShare.setPublicKey(share.getPublicKey())
        rShare.setDescription(share.getDescription())
        rShare.setMyEmail((share.getMyEmail()))
        rShare.setOtherEmail((share.getOtherEmail()))
        realm.commitTransaction();
    }

    fun DeleteAllShares(){
        realm.beginTransaction();
        realm.where(Share::class.java)
            .findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    fun GetAllShares(): ArrayList<Share> {
        val list : ArrayList<Share> = ArrayList()
        val groups = realm.where(Share::class.java)
            .findAll()
        for(share in groups){
            list.add(Share(share.getShareId(),
                share.getOtherGuid(),
                share.getCreatedAt(),
                share.getPublicKey(),
                share.getDescription(),
                share.getOtherEmail(),
                share.getMyEmail()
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

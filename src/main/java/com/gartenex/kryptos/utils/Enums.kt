/*
 * Groups the app's enums and one sealed view state inside a holder class. Most enums carry an Int
 * value and a from function that maps a stored number back to its constant.
 */
package com.gartenex.kryptos.utils

import java.io.Serializable

class Enums {
    enum class PasswordPolicies {
        MAX_PASSWORD_TRY_COUNT
    }

    enum class KeyType { Personal, Individual, Group, Company, SharedFolder }

    /**
     * The Int values are not in declaration order: NormalUser is 1 and Manager is 2, so from(2)
     * returns Manager.
     */
    enum class GroupMemberRole(val value: Int) {
        Owner(0),
        NormalUser(1),
        Manager(2),
        Authorized(3);

        /**
         * first throws NoSuchElementException when no constant has the value, as with from(7).
         * None of the from functions has a fallback.
         */
        companion object {
            fun from(findValue: Int): GroupMemberRole = GroupMemberRole.values()
                .first { it.value == findValue }
        }
    }

    enum class FolderType(val value: Int) {
        PERSONAL(0),
        SHARED(1);

        companion object {
            fun from(findValue: Int): FolderType = FolderType.values()
                .first { it.value == findValue }
        }
    }

    enum class EncryptTarget(val value: Int) {
        Person(0),
        Group(1),
        Folder(2);

        companion object {
            fun from(findValue: Int): EncryptTarget = EncryptTarget.values()
                .first { it.value == findValue }
        }
    }


    /**
     * None (2) is a third mode beside Offline and Online, so a mode that is not Online is not
     * necessarily Offline.
     */
    enum class GroupMode(val value: Int) {
        Offline(0),
        Online(1),
        None(2);

        companion object {
            fun from(findValue: Int): GroupMode = GroupMode.values()
                .first { it.value == findValue }
        }
    }

    /**
     * None records whether the last operation succeeded and whether it was an encryption. The
     * other three states are singletons with no data.
     */
    sealed class EncryptionViewState : Serializable  {
        object SharingView: EncryptionViewState()
        object EncryptionView: EncryptionViewState()
        object DecryptionView: EncryptionViewState()
        class None(val isSuccess: Boolean, val isEncryption: Boolean): EncryptionViewState()
    }

    enum class EncryptDecryptResult {
        FileHeaderError,
        KeyNotFound,
        UnknownError,
        Success
    }

    enum class GroupMemberType(val value: Int) {
        Personal(0),
        Group(1);
        companion object {
            fun from(findValue: Int): GroupMemberType = GroupMemberType.values()
                .first { it.value == findValue }
        }
    }

    /**
     * GroupType is separate from KeyType's Group and SharedFolder entries and has its own
     * numbering starting at 0.
     */
    enum class GroupType(val value: Int) {
        GROUP(0),
        SHARED_FOLDER(1);
        companion object {
            fun from(findValue: Int): GroupType = GroupType.values()
                .first { it.value == findValue }
        }
    }

    enum class LoginState {
        None,
        NoToken,
        NoCertificate,
        InvalidCertificate,
        OfflineSession,
        OnlineSession,
        Exception,
        WrongPassword,
        AccountLocked,
        AccountFreezed,
        TokenNotFound,
        PasswordChanged,
    }
}

/*
 * Holds one account's identity, GUID, email, name and session details. The byte-array constructor
 * parses a fixed layout (the flag, a little-endian length, that many identity bytes, then 16 GUID
 * bytes) and rejects input too short for it. The session key, session ID, token serial and
 * authentication flag are filled in later through setters.
 */
package com.gartenex.kryptos.file;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class AccountData {

    private boolean Online;
    private String Identity;
    private UUID Guid;
    private String EmailAddress;
    private String Name;
    private byte[] SessionKey;
    private String SessionID;
    private String TokenSerial;
    private boolean IsAuthenticated = false;

    public AccountData(String guid, String emailAddress, String name) {
        Log.d("LOGIDguid", "AccountData() returned: " + guid);
        // A null or empty guid leaves Guid null; a non-empty string that is not in UUID form makes
        // UUID.fromString throw IllegalArgumentException.
        if (guid != null && !guid.isEmpty())
            this.Guid = UUID.fromString(guid);
        this.EmailAddress = emailAddress;
        this.Name = name;
    }

    // Layout: online flag (1 byte), identity length (2 bytes, little-endian), identity, GUID (16 bytes)
    public AccountData(byte[] arr) {
        if (arr == null || arr.length < 3) {
            throw new IllegalArgumentException("Account data too short");
        }
        this.Online = arr[0] != 0;

        short len = toInt16(arr, 1);
        // The identity plus 16 GUID bytes must fit after the 3-byte header: a length of 5 needs at
        // least 24 bytes. A stored length of 0x8000 or more comes back negative from toInt16 and
        // is rejected. Bytes past the GUID are ignored.
        if (len < 0 || arr.length - 3 - 16 < len) {
            throw new IllegalArgumentException("Invalid account data length");
        }
        byte[] temp = new byte[len];
        System.arraycopy(arr, 3, temp, 0, len);
        // Decoded with the platform's default charset.
        this.Identity = new String(temp);
        int x = 3 + len;
        temp = new byte[16];
        System.arraycopy(arr, x, temp, 0, 16);
        this.Guid = getGuidFromByteArray(temp);
        Log.d("LOGIDguid", "AccountData() returned: " + this.Guid);
    }

    public String getIdentity() {
        return this.Identity;
    }

    public byte[] getSessionKey() {
        return this.SessionKey;
    }

    public UUID getGuid() {
        return this.Guid;
    }

    public boolean getOnline() {
        return this.Online;
    }

    public void setGuid(UUID guid) {
        this.Guid = guid;
    }

    public void setIdentity(String identity) {
        this.Identity = identity;
    }

    public void setOnline(boolean online) {
        this.Online = online;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getName() {
        return this.Name;
    }

    public void setEmailAddress(String adresEmail) {
        this.EmailAddress = adresEmail;
    }

    public String getEmailAddress() {
        return this.EmailAddress;
    }

    public void setSessionKey(byte[] in) {
        // Always keeps exactly 32 bytes: a longer input is cut to its first 32, a shorter one is
        // padded with zero bytes, and null throws NullPointerException.
        this.SessionKey = Arrays.copyOf(in, 32);
    }

    private UUID getGuidFromByteArray(byte[] data) {
        // ByteBuffer reads big-endian by default, so the first 8 bytes form the UUID's high half
        // and the last 8 its low half, unlike the little-endian length field.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        long high = byteBuffer.getLong();
        long low = byteBuffer.getLong();
        UUID uuid = new UUID(high, low);
        Log.d("LOGIDuuid", "getGuidFromByteArray() returned: " + uuid);
        return uuid;
    }

    // Reads a little-endian 16-bit value
    private short toInt16(byte[] p, int x) {
        return (short) (p[x] & 0xFF | (p[x + 1] & 0xFF) << 8);
    }

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    public String getTokenSerial() {
        return TokenSerial;
    }

    public void setTokenSerial(String tokenSerial) {
        TokenSerial = tokenSerial;
    }

    public void setAuthenticationStatus(boolean isAuthenticated) {
        IsAuthenticated = isAuthenticated;
    }

    public boolean getAuthenticationStatus() {
        return IsAuthenticated;
    }
}

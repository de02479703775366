/*
 * Converts one encrypted key entry to and from bytes in this layout: one byte for the key type's
 * ordinal, a 16-byte identifier with its first three groups byte-reversed, a 4-byte little-endian
 * length, then the key and IV bytes. writeTo streams these fields in that order. readFrom walks
 * the same layout inside a larger byte array, using the shared BeginEndControl's begin as the read
 * offset. It moves begin past each field, so the caller can read the next block straight after
 * this one.
 */
package com.gartenex.kryptos.file

import android.util.Log
import com.gartenex.kryptos.utils.Enums
import java.io.BufferedOutputStream
import java.nio.ByteBuffer
import java.util.UUID

class EncryptedKeyBlock(val type: Enums.KeyType, val identifier: UUID, val keyAndIV: ByteArray) {

    /**
     * Writes only the low 8 bits of the ordinal, so a type survives readFrom only while its
     * ordinal is below 128. Any stream failure is printed and then rethrown to the caller.
     */
    fun writeTo(bos: BufferedOutputStream) {
        try {
            bos.write(type.ordinal)
            bos.write(uuidToByteArray(identifier))
            bos.write(intToByteArray(keyAndIV.size))
            bos.write(keyAndIV)
        } catch (e: Exception) { e.printStackTrace(); throw e }

    }

    companion object {
        fun readFrom(allBytes: ByteArray, control: BeginEndControl): EncryptedKeyBlock {

            var tempByte: Byte
            var bytToIdentifier: ByteArray
            var bytToKeyAndIV: ByteArray

            tempByte = allBytes[control.begin] // keyType

            bytToIdentifier = ByteArray(16)

            control.IncreaseBegin()
            control.IncreaseEnd(16)
            System.arraycopy(allBytes, control.begin, bytToIdentifier, 0, 16)//bytes to Identifier

            control.IncreaseBegin(16)
            control.IncreaseEnd(control.begin + 1)
            val i = control.begin

            bytToKeyAndIV = ByteArray(4)
            System.arraycopy(allBytes, i, bytToKeyAndIV, 0, 4)//bytes len of keyAndIV

            val keyAndIVSize:Int = getUIntAt(bytToKeyAndIV,0)
            // getUIntAt returns a negative Int when the length's top bit is set. The upper bound
            // keeps the copy inside allBytes: with 4096 bytes and i at 22, at most 4070 bytes may
            // follow the length field.
            if (keyAndIVSize < 0 || keyAndIVSize > allBytes.size - i - 4) {
                throw IllegalArgumentException("Invalid key block length: $keyAndIVSize")
            }
            bytToKeyAndIV = ByteArray(keyAndIVSize)

            control.IncreaseBegin(4)
            control.IncreaseEnd(keyAndIVSize)
            System.arraycopy(allBytes, control.begin, bytToKeyAndIV, 0, keyAndIVSize)

            control.IncreaseBegin(keyAndIVSize)
            control.IncreaseEnd(control.begin + 1)

            // The stored byte is sign-extended. An ordinal byte of 128 or more, or one past the
            // enum's size, throws instead of building a block.
            return EncryptedKeyBlock(
                    Enums.KeyType.values()[tempByte.toInt()],
                    byteArrayToUUID(bytToIdentifier)
                    , bytToKeyAndIV)

        }

        /**
         * Reads four bytes starting at idx as a little-endian Int, the inverse of intToByteArray.
         * For example, 05 01 00 00 gives 261, and a top byte of 0x80 or more gives a negative
         * result.
         */
        private fun getUIntAt(bytes: ByteArray, idx: Int): Int {
            return bytes[idx].toInt() and 0xFF or
                    (bytes[idx + 1].toInt() and 0xFF shl 8) or
                    (bytes[idx + 2].toInt() and 0xFF shl 16) or
                    (bytes[idx + 3].toInt() and 0xFF shl 24)
        }

        /**
         * Lays the UUID out big-endian, then reverses bytes 0-3, 4-5 and 6-7 and keeps 8-15 as
         * they are. For example, 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77
         * 66 88 99 aa bb cc dd ee ff.
         */
        fun uuidToByteArray(uuid: UUID): ByteArray {
            //to .Net Guid byte order from UUID
            val b = ByteArray(16)
            val byteBuffer = ByteBuffer.wrap(b)
            byteBuffer.putLong(uuid.mostSignificantBits)
            byteBuffer.putLong(uuid.leastSignificantBits)

            return byteArrayOf(b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15])

        }

        /**
         * Reads the 16 bytes as two big-endian longs with no byte reordering, and logs the low
         * half at debug level under the tag UserUID.
         */
        private fun byteArrayToUUID(bytes: ByteArray): UUID {
            val byteBuffer = ByteBuffer.wrap(bytes)
            val high = byteBuffer.long
            val low = byteBuffer.long
            Log.d("UserUID", "byteArrayToUUID() returned: " + low)
            return UUID(high, low)
        }

        fun intToByteArray(value: Int): ByteArray {
            return byteArrayOf(//LittleEndian
                    (value and 0xFF).toByte(),
                    (value shr 8 and 0xFF).toByte(),
                    (value shr 16 and 0xFF).toByte(),
                    (value shr 24 and 0xFF).toByte())
        }
    }
}

/*
 * Reads and writes the fixed header of an encrypted file: the magic bytes KRYP, a version byte of
 * 16, a key count byte, the EncryptedKeyBlock entries, then zero padding. The padding brings the
 * header to 4096 bytes when every block is 277 bytes. writeTo serializes the keys list into the
 * file. readFrom parses a file back into the same list, passing its control field to each block so
 * that offsets chain from one block to the next.
 */
package com.gartenex.kryptos.file

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class FileHeader {
    var keys: MutableList<EncryptedKeyBlock>
    private val control: BeginEndControl = BeginEndControl()
    init {
        keys =  ArrayList()
    }

    /**
     * FileOutputStream replaces any existing content of the file. Any failure is printed and
     * reported as false rather than thrown.
     */
    fun writeTo(file: File): Boolean {
        try {
            BufferedOutputStream(FileOutputStream(file)).use { bos ->
                bos.write('K'.toInt())
                bos.write('R'.toInt())
                bos.write('Y'.toInt())
                bos.write('P'.toInt())

                bos.write(16)//version
                // Only the low 8 bits of the list size are stored, so 256 keys would be written as
                // a count of 0.
                val count = keys.size.toByte()
                bos.write(count.toInt())
                for (k in keys) {
                    k.writeTo(bos)
                }

                // 277 is 1 type byte, 16 identifier bytes, 4 length bytes and a 256-byte keyAndIV.
                // With 2 keys the padding runs from 560 to 4095, so the header ends at 4096 bytes.
                // Once 6 + size*277 passes 4095 the range is empty and no padding is written.
                for (j in (6 + keys.size * 277)..4095) {
                    bos.write(0)// Write 0 to the end to fill gap.
                }

                bos.flush()
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * keys is appended to rather than cleared, and control is a field, so each call continues from
     * the position the previous call left. Blocks parsed before a failure stay in keys.
     */
    fun readFrom(file: File): Boolean {
        var vLen = 0
        try {
            val buffer = ByteArray(4096)
            var count: Int
            // A single read of at most the 4096-byte header. Every block parsed must lie within
            // what it returned.
            count = FileInputStream(file).use { input -> input.read(buffer) }

            var tempArr: ByteArray
            var tempByte: Byte
            // An empty file makes read return -1, so this allocation throws and readFrom returns
            // false.
            tempArr = ByteArray(count)
            System.arraycopy(buffer, 0, tempArr, 0, count)


            // Is Header Valid
            control.IncreaseEnd()
            if (tempArr[control.begin].toInt() == 75) {
                control.IncreaseAll()
            }
            if (tempArr[control.begin].toInt() == 82) {
                control.IncreaseAll()
            }
            if (tempArr[control.begin].toInt() == 89) {
                control.IncreaseAll()
            }
            if (tempArr[control.begin].toInt() == 80) {
                control.IncreaseAll()
            }

            //Get Version
            if (tempArr[control.begin].toInt() == 16) {
                control.IncreaseAll()
            }

            // A byte that fails its check is not skipped, so the next check tests that same byte.
            // begin lands on 5 only when all five checks advanced it.
            if (control.begin != 5) {
                return false
            }

            //Get Count
            tempByte = tempArr[control.begin]
            // The count byte is signed, so values of 128 or more become negative and no blocks are
            // read.
            vLen = tempByte.toInt()
            control.IncreaseBegin()

            //Get Encrypted Keys
            var i = 0
            while (i < vLen) {
                val k = EncryptedKeyBlock.readFrom(tempArr, control)
                keys.add(k)
                i++
            }

            control.IncreaseBegin(4095 - (6 + vLen * 277))//Fill gap
            return true
        } catch (e: Exception) {
            return false
        }

    }
}

/*
 * Tests EncryptMenuActivity through files shared into SplashActivity: ACTION_SEND with a PDF to
 * encrypt, and ACTION_VIEW of a .kryp file to decrypt. Results are read back through the content
 * URI the share chooser carries. Each test starts with a fresh host, a new API stub, a connected
 * token and an online login. blocks() and only() parse and rebuild the .kryp header without the
 * app's code: the key block count is at byte 5, blocks start at byte 6 and the data at 4096. ctr
 * then opens the data with a key unwrapped by a connection's private key from the stub data.
 */
package com.gartenex.kryptos.ui.main

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.gartenex.kryptos.KryptosTestSupport
import com.gartenex.kryptos.KryptosTestSupport.app
import com.gartenex.kryptos.KryptosTestSupport.waitUntil
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.adapter.EncryptionSharesAdapter
import com.gartenex.kryptos.ui.login.SplashActivity
import com.gartenex.kryptos.utils.Enums
import com.gartenex.kryptos.utils.Enums.KeyType
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kryptos.apistub.KryptosApiStub
import kryptos.apistub.StubCrypto
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class EncryptMenuTest {
    /**
     * The app's FileProvider authority; every share and preview URI must carry it.
     */
    private val authority = "com.gartenex.kryptos.provider"
    /**
     * A repeating but non-constant pattern, so a decrypt at a wrong offset or with a wrong key
     * cannot match by chance.
     */
    private val plain = ByteArray(10_000) { (it * 31 + 7).toByte() }
    private var api: KryptosApiStub? = null

    /** A header key block: its type, the identifier bytes as stored (.NET order), the wrapped key and iv, and its bytes. */
    private class Block(val type: KeyType, val id: ByteArray, val wrapped: ByteArray, val raw: ByteArray)

    @Before
    fun setUp() {
        /**
         * A new host, stub and online login per test, so the lists and keys come from the stub's
         * default data each time.
         */
        KryptosTestSupport.freshHost()
        // FileProvider keeps the roots of the first test's data directory in a static cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        /**
         * FileProvider's cached roots are cleared first, because Robolectric gives each test a new
         * data directory.
         */
        api = KryptosTestSupport.startApi()
        KryptosTestSupport.connectToken()
        assertEquals(Enums.LoginState.OnlineSession, KryptosTestSupport.login())
    }

    @After
    fun tearDown() {
        // The stub serves one test only; a test that stopped it itself leaves this call with
        // nothing to do.
        api?.stop()
    }

    @Test
    fun encryptsASharedFileForTheUserAndTheTickedConnectionGroupAndFolder() {
        // Three ticked rows give one block each of Individual, Group and SharedFolder, after the
        // user's own Personal block.
        val kryp = encryptInApp(listOf("Jonas Keller", "Projekt Alpha", "Alpha Ablage"))
        val blocks = blocks(kryp)
        assertEquals(listOf(KeyType.Personal, KeyType.Individual, KeyType.Group, KeyType.SharedFolder), blocks.map { it.type })
        // GUIDs are stored in .NET byte order, so the expected identifiers go through the same
        // conversion.
        assertArrayEquals(guidBytes(PresentToken.getInstance().account.guid.toString()), blocks[0].id)
        assertArrayEquals(guidBytes("24d54f5b-4922-4037-adc6-56ed455a0d7f"), blocks[3].id)
        // The connection's own private key opens its block, and the key and iv in it open the data.
        val jonas = "03c5f854-c11c-4e25-936e-6bfcd5e9ff4c"
        assertArrayEquals(guidBytes(jonas), blocks[1].id)
        // RSA-decrypting the wrapped bytes with the connection's private key gives the
        // [32][key][16][iv] layout that ctr reads.
        val keyAndIv = StubCrypto.rsaDecryptBlocks(blocks[1].wrapped, StubCrypto.privateKeyFromPkcs8(connectionKey(jonas)))
        assertArrayEquals(plain, ctr(keyAndIv, kryp.copyOfRange(4096, kryp.size)))
    }

    @Test
    fun encryptsAtOnceForTheUserAloneWithoutConnectionsOrGroups() {
        // With no connections or groups, the menu shows no list and encrypts straight away, so the
        // file gets the Personal block alone.
        PresentToken.getInstance().groups.clear()
        PresentToken.getInstance().connections.clear()
        val kryp = encryptInApp(null)
        assertEquals(listOf(KeyType.Personal), blocks(kryp).map { it.type })
        // A one-letter name works both ways too.
        val short = encryptInApp(null, "a")
        // The regex allows underscores after a one-letter name, and the decrypted file must still
        // carry that name.
        assertArrayEquals(plain, sharedResult(decryptInApp(short, "a"), Regex("a_*\\d+\\.pdf")))
    }

    @Test
    fun decryptsAFileForEveryTargetWholeAndThroughEachGroupAndFolderBlockAlone() {
        val kryp = encryptInApp(listOf("Projekt Alpha", "Vorstand", "Vertraege", "Alpha Ablage", "Jonas Keller", "Mira Schulz", "Lukas Brandt"))
        val types = blocks(kryp).map { it.type }
        // Seven ticked rows give 1 Personal, 3 Individual, 2 Group and 2 SharedFolder blocks, in
        // that order, which fixes the indices used below.
        assertEquals(listOf(KeyType.Personal) + List(3) { KeyType.Individual } + List(2) { KeyType.Group } + List(2) { KeyType.SharedFolder }, types)
        val menu = decryptInApp(kryp)
        assertEquals(menu.getString(R.string.success_file_decryption_alert_message), menu.text(R.id.infoLabel))
        // Preview opens the decrypted PDF through the provider with ACTION_VIEW; its name is
        // "report" plus digits and ".pdf".
        menu.findViewById<Button>(R.id.previewButton).performClick()
        val view = started()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals(authority, view.data!!.authority)
        assertTrue(view.data!!.lastPathSegment!!.matches(Regex("report\\d+\\.pdf")))
        assertArrayEquals(plain, app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
        // Projekt Alpha, Vorstand (online), Vertraege and Alpha Ablage (reached through Projekt Alpha), each on its own,
        // and the token-wrapped block as a connection's file for this user carries it (Individual).
        val individual = only(kryp, index = 0).also { it[6] = KeyType.Individual.ordinal.toByte() }
        // Indices 4 to 7 are the two Group and two SharedFolder blocks; each must open the file
        // without any other block.
        for (file in (4..7).map { only(kryp, index = it) } + listOf(individual)) {
            val alone = decryptInApp(file)
            assertEquals(alone.getString(R.string.success_file_decryption_alert_message), alone.text(R.id.infoLabel))
            assertArrayEquals(plain, sharedResult(alone))
        }
    }

    @Test
    fun showsTheHeaderAndNoKeyMessagesAndUsesOnlyOfflineGroupsOffline() {
        val kryp = encryptInApp(listOf("Jonas Keller", "Projekt Alpha", "Vorstand"))
        // Byte 4 of the header changed to 15 makes the app find no suitable header.
        val broken = kryp.copyOf().also { it[4] = 15 }
        assertEquals(app.getString(R.string.noSuitableHeaderText), decryptInApp(broken).text(R.id.infoLabel))
        // A connection's Individual block alone holds no key this user can open: the noKey message
        // shows and share stays hidden.
        val foreign = decryptInApp(only(kryp, KeyType.Individual))
        assertEquals(app.getString(R.string.noKeyText), foreign.text(R.id.infoLabel))
        assertEquals(View.INVISIBLE, foreign.findViewById<Button>(R.id.shareButton).visibility)
        // Offline the stored offline group still opens its block; the online group's does not.
        api!!.stop()
        KryptosTestSupport.apiDown()
        assertEquals(Enums.LoginState.OfflineSession, KryptosTestSupport.login())
        // Index 2 is the first Group block; offline, the stored offline group still opens it,
        // while index 3 gives noKey.
        assertArrayEquals(plain, sharedResult(decryptInApp(only(kryp, index = 2))))
        assertEquals(app.getString(R.string.noKeyText), decryptInApp(only(kryp, index = 3)).text(R.id.infoLabel))
        // A row recycled from the disabled online group, or from a ticked row, shows its own item's state.
        val menu = sharing()
        val list = menu.findViewById<RecyclerView>(R.id.sharingRecyclerView)
        val adapter = list.adapter as EncryptionSharesAdapter
        // One holder is bound over and over, to check that binding resets the state a recycled row
        // carries.
        val row = adapter.createViewHolder(list, 0)
        val box = row.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox)
        // Binds each position in turn and stops at the first row whose description matches,
        // leaving the holder on that row.
        fun bind(name: String) = (0 until adapter.itemCount).first { adapter.bindViewHolder(row, it); row.itemView.findViewById<TextView>(R.id.shareDescription).text == name }
        bind("Vorstand")
        assertFalse(row.itemView.isEnabled)
        bind("Jonas Keller")
        assertTrue(row.itemView.isEnabled && box.isEnabled && !box.isChecked)
        row.itemView.performClick()
        bind("Mira Schulz")
        assertFalse(box.isChecked)
        row.itemView.performClick()
        // The two clicks ticked two different rows, and both stay in shareList even though they
        // shared one holder.
        assertEquals(2, menu.shareList.size)
        bind("Jonas Keller")
        assertTrue(box.isChecked)
    }

    // ------------------------------------------------------------------ the app's screens

    /** Hands the intent to SplashActivity as Android does and opens the screen it starts, which must be the encrypt menu. */
    private fun shareIn(intent: Intent): EncryptMenuActivity {
        // Splash must hand the share on to EncryptMenuActivity, and that screen is then built from
        // the same intent.
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        var next: Intent? = null
        waitUntil { next = started(); next != null }
        assertEquals(EncryptMenuActivity::class.java.name, next!!.component!!.className)
        return Robolectric.buildActivity(EncryptMenuActivity::class.java, next).setup().get()
    }

    /** Shares name.pdf into the app and opens the encrypt menu. */
    private fun sharing(name: String = "report"): EncryptMenuActivity {
        val file = File(app.cacheDir, "inbox/$name.pdf").apply { parentFile!!.mkdirs(); writeBytes(plain) }
        val uri = FileProvider.getUriForFile(app, authority, file)
        // Android moves EXTRA_STREAM into clipData when it delivers ACTION_SEND.
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
        // Robolectric does not do this move itself, so clipData is set by hand.
        send.clipData = ClipData.newRawUri(null, uri)
        val menu = shareIn(send)
        // Idling lets the menu's list and visibility updates run before the caller reads them.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return menu
    }

    /** Shares name.pdf into the app, ticks the rows named (null: expects no list) and encrypts; the .kryp bytes shared on. */
    private fun encryptInApp(rows: List<String>?, name: String = "report"): ByteArray {
        val menu = sharing(name)
        if (rows != null) {
            val list = menu.findViewById<RecyclerView>(R.id.sharingRecyclerView)
            // Rows exist only once laid out; the tall 5000-pixel height lets every row become a
            // child at once.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 5000)
            val shown = (0 until list.childCount).map { list.getChildAt(it) }
            // single fails if a row name is missing or shown twice.
            for (name in rows) shown.single { it.findViewById<TextView>(R.id.shareDescription).text == name }.performClick()
            menu.findViewById<Button>(R.id.encryptButton).performClick()
        } else {
            assertEquals(View.INVISIBLE, menu.findViewById<View>(R.id.sharingView).visibility)
        }
        // The share button turns visible only once encryption has finished.
        waitUntil { menu.findViewById<Button>(R.id.shareButton).visibility == View.VISIBLE }
        assertEquals(menu.getString(R.string.success_file_encryption_alert_message), menu.text(R.id.infoLabel))
        assertEquals(View.INVISIBLE, menu.findViewById<Button>(R.id.previewButton).visibility)
        return sharedResult(menu, Regex("${name}_*\\d+\\.pdf\\.kryp"))
    }

    /** Opens the .kryp bytes in the app as a viewed file and waits for the result. */
    private fun decryptInApp(kryp: ByteArray, name: String = "report123"): EncryptMenuActivity {
        // The ".pdf.kryp" name makes the app treat the file as encrypted, with "report123" as its
        // name and ".pdf" as its extension.
        val file = File(app.filesDir, "inbox/$name.pdf.kryp").apply { parentFile!!.mkdirs(); writeBytes(kryp) }
        val menu = shareIn(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        // An empty label means the menu is still working; any text is its result.
        waitUntil { menu.text(R.id.infoLabel).isNotEmpty() }
        return menu
    }

    /** Taps share and reads the file the chooser's ACTION_SEND carries. */
    private fun sharedResult(menu: EncryptMenuActivity, name: Regex = Regex("report\\d+\\.pdf")): ByteArray {
        menu.findViewById<Button>(R.id.shareButton).performClick()
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(authority, uri.authority)
        // The file name is passed as the failure message, so a mismatch shows what the app named
        // it.
        assertTrue(uri.lastPathSegment!!, uri.lastPathSegment!!.matches(name))
        return app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    private fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun EncryptMenuActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    // ------------------------------------------------------------------ the file format

    private fun blocks(kryp: ByteArray): List<Block> {
        // After the ASCII magic, byte 4 is checked by the app and byte 5 holds the block count.
        assertEquals("KRYP", String(kryp, 0, 4, Charsets.US_ASCII))
        var at = 6
        return (0 until kryp[5].toInt()).map {
            // The length is little-endian at +17 and +18: bytes 0x00 0x01 give 256, the wrapped
            // bytes run from +21 and the next block starts at +277. Bytes +19 and +20 are not read
            // here.
            val length = (kryp[at + 17].toInt() and 0xff) or (kryp[at + 18].toInt() and 0xff shl 8)
            val block = Block(KeyType.values()[kryp[at].toInt()], kryp.copyOfRange(at + 1, at + 17),
                kryp.copyOfRange(at + 21, at + 21 + length), kryp.copyOfRange(at, at + 21 + length))
            at += 21 + length
            block
        }
    }

    /** The file with only the first block of the type (or the block at index) left in its header. */
    private fun only(kryp: ByteArray, type: KeyType? = null, index: Int = -1): ByteArray {
        val all = blocks(kryp)
        val kept = if (type != null) all.first { it.type == type } else all[index]
        // A six-byte header with a count of 1 and the kept block, zero-padded to 4096 so the data
        // offset stays the same.
        val header = byteArrayOf(75, 82, 89, 80, 16, 1) + kept.raw
        return header + ByteArray(4096 - header.size) + kryp.copyOfRange(4096, kryp.size)
    }

    /**
     * Converts the GUID to the byte order of C#'s Guid.ToByteArray, the order the header stores.
     */
    private fun guidBytes(guid: String) = StubCrypto.csharpGuidBytes(UUID.fromString(guid))

    private fun connectionKey(guid: String): String {
        // The private key comes from the first account's SHARES entry whose OTHER_GUID matches;
        // single fails on zero or several matches.
        val data = javaClass.getResourceAsStream(KryptosApiStub.DATA_RESOURCE)!!.reader().use { JsonParser.parseReader(it) }
        return data.asJsonObject["ACCOUNTS"].asJsonArray[0].asJsonObject["SHARES"].asJsonArray.map { it.asJsonObject }
            .single { it["OTHER_GUID"].asString == guid }["PRIVATE_KEY_PKCS8"].asString
    }

    /** AES-CTR with the [32][key][16][iv] layout of a key block. */
    private fun ctr(keyAndIv: ByteArray, data: ByteArray): ByteArray {
        // Byte 0 is the key length 32 and the key is bytes 1 to 32; byte 33, the iv length, is not
        // checked, and the iv is bytes 34 to 49.
        assertEquals(32, keyAndIv[0].toInt())
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyAndIv.copyOfRange(1, 33), "AES"), IvParameterSpec(keyAndIv.copyOfRange(34, 50)))
        return cipher.doFinal(data)
    }
}

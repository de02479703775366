/*
 * Runs one encryption or decryption of a file handed over through AppController, shows its
 * progress and result, and lets the user preview or share the output. onCreate builds the views,
 * then loadExtras takes the pending file and doEncryption sends it to decryptFile or to
 * encryptFile. An unencrypted file may first pass through the sharing list, where shareClick
 * collects recipients until encryptButtonTapped starts the work. Encryption and decryption each
 * write to _tempFile on an IO coroutine, then switch back to the main thread to set the result.
 * Every change to viewState redraws the screen through updateView, so the visible controls follow
 * the state alone.
 */
package com.gartenex.kryptos.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.gartenex.kryptos.AppController
import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.adapter.EncryptionSharesAdapter
import com.gartenex.kryptos.adapter.ShareOnClickListener
import com.gartenex.kryptos.ui.BaseActivity
import com.gartenex.kryptos.utils.Enums
import com.gartenex.kryptos.utils.KryptosFile
import com.gartenex.kryptos.utils.observing
import java.io.File
import java.util.Objects
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EncryptMenuActivity : BaseActivity(), ShareOnClickListener {
    /**
     * Each assignment runs updateView, so views must exist before the first assignment. The
     * initial EncryptionView value is set without that callback, which is why onCreate assigns a
     * state explicitly.
     */
    private var viewState: Enums.EncryptionViewState by observing(Enums.EncryptionViewState.EncryptionView) {
        updateView()
    }

    /**
     * Shared token instance that holds the groups and connections offered for sharing and performs
     * the actual encryption and decryption.
     */
    val token: PresentToken = PresentToken.getInstance()

    /**
     * Output of the current operation, created in the external cache dir. Preview and share read
     * it, so those buttons are only shown once a result exists.
     */
    private lateinit var _tempFile: File

    /**
     * Source file taken over from AppController in loadExtras; set before any other method reads
     * it.
     */
    private lateinit var uriFile: KryptosFile

    /**
     * Recipients picked in the sharing list; passed to encryptFile as is, so an empty list
     * encrypts without extra recipients.
     */
    val shareList: ArrayList<Pair<Enums.EncryptTarget, UUID>> = arrayListOf()

    /** The running encryption or decryption; cancelled when the screen is destroyed. */
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_encrypt_menu)
        configureView()
        // Set after configureView so the redraw finds the buttons; loadExtras may replace this
        // state at once with a progress state.
        viewState = Enums.EncryptionViewState.SharingView
        loadExtras()
    }

    override fun onDestroy() {
        // Cancelling first stops a pending result from touching views of a destroyed screen.
        job?.cancel()
        // Removes every output in the cache dir, the temp file included; the separate delete below
        // covers the case where externalCacheDir is null.
        externalCacheDir?.deleteRecursively()
        // _tempFile is lateinit and stays unset if the user leaves the sharing list without
        // encrypting; reading it then throws, which the empty catch absorbs.
        try {
            _tempFile.delete()
        } catch (e: java.lang.Exception) {
        }
        super.onDestroy()
    }

    private fun configureView() {
        findViewById<Button>(R.id.encryptButton).setOnClickListener {
            encryptButtonTapped()
        }
        findViewById<Button>(R.id.previewButton).setOnClickListener {
            previewButtonTapped()
        }
        findViewById<Button>(R.id.shareButton).setOnClickListener {
            shareButtonTapped()
        }

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        // Placeholder adapter; encryptFile replaces it and adds a layout manager when there are
        // recipients to show.
        findViewById<RecyclerView>(R.id.sharingRecyclerView).adapter =
            EncryptionSharesAdapter(this@EncryptMenuActivity)
    }

    private fun updateView() {
        // The coroutine is dispatched to the main thread, so `when` reads viewState as it is when
        // the block runs, not when it was queued; back-to-back changes both draw the latest state.
        CoroutineScope(Dispatchers.Main).launch {
            when (viewState) {
                is Enums.EncryptionViewState.None -> {
                    // None carries the outcome: isSuccess picks the done or failed animation and
                    // title, and with isEncryption it decides which result buttons appear.
                    val state = viewState as Enums.EncryptionViewState.None
                    val success = state.isSuccess
                    val encryption = state.isEncryption
                    findViewById<ConstraintLayout>(R.id.sharingView).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.encryptButton).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.infoLabel).visibility = View.VISIBLE
                    // Preview is only offered after a successful decryption
                    findViewById<Button>(R.id.previewButton).visibility =
                        if (encryption && success || !success) View.INVISIBLE else View.VISIBLE
                    // Share is offered after any success, encrypted or decrypted.
                    findViewById<Button>(R.id.shareButton).visibility =
                        if (success) View.VISIBLE else View.INVISIBLE
                    findViewById<ConstraintLayout>(R.id.progressView).visibility = View.VISIBLE

                    findViewById<LottieAnimationView>(R.id.animationView).pauseAnimation()
                    findViewById<LottieAnimationView>(R.id.animationView)
                        .setAnimation(if (success) R.raw.done_animate else R.raw.failed_animate)
                    // REVERSE makes the finished animation play back and forth rather than jump to
                    // its start.
                    findViewById<LottieAnimationView>(R.id.animationView).repeatMode =
                        LottieDrawable.REVERSE
                    findViewById<LottieAnimationView>(R.id.animationView).speed = 0.85f
                    findViewById<LottieAnimationView>(R.id.animationView).playAnimation()
                    findViewById<TextView>(R.id.descriptionLabel).text =
                        getText(if (success) R.string.complated_title else R.string.failure_title)

                }
                is Enums.EncryptionViewState.EncryptionView -> {
                    findViewById<ConstraintLayout>(R.id.sharingView).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.encryptButton).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.infoLabel).visibility = View.VISIBLE
                    findViewById<Button>(R.id.previewButton).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.shareButton).visibility = View.INVISIBLE
                    findViewById<ConstraintLayout>(R.id.progressView).visibility = View.VISIBLE

                    findViewById<LottieAnimationView>(R.id.animationView).pauseAnimation()
                    findViewById<LottieAnimationView>(R.id.animationView).setAnimation(
                        R.raw.encryption_animate
                    )
                    findViewById<LottieAnimationView>(R.id.animationView).repeatMode =
                        LottieDrawable.RESTART
                    findViewById<LottieAnimationView>(R.id.animationView).speed = 0.85f
                    findViewById<LottieAnimationView>(R.id.animationView).playAnimation()
                    findViewById<TextView>(R.id.descriptionLabel).text =
                        getText(R.string.file_encrypting_dialog)

                }
                is Enums.EncryptionViewState.DecryptionView -> {
                    findViewById<ConstraintLayout>(R.id.sharingView).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.encryptButton).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.infoLabel).visibility = View.VISIBLE
                    findViewById<Button>(R.id.previewButton).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.shareButton).visibility = View.INVISIBLE
                    findViewById<ConstraintLayout>(R.id.progressView).visibility = View.VISIBLE

                    findViewById<LottieAnimationView>(R.id.animationView).pauseAnimation()
                    findViewById<LottieAnimationView>(R.id.animationView).setAnimation(
                        R.raw.encryption_animate
                    )
                    findViewById<LottieAnimationView>(R.id.animationView).repeatMode =
                        LottieDrawable.RESTART
                    // Same animation as encryption, played at negative speed so decryption shows
                    // it running backwards.
                    findViewById<LottieAnimationView>(R.id.animationView).speed = -0.85f
                    findViewById<LottieAnimationView>(R.id.animationView).playAnimation()
                    findViewById<TextView>(R.id.descriptionLabel).text =
                        getText(R.string.file_decrypting_dialog)

                }
                is Enums.EncryptionViewState.SharingView -> {
                    findViewById<ConstraintLayout>(R.id.sharingView).visibility = View.VISIBLE
                    findViewById<Button>(R.id.encryptButton).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.infoLabel).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.previewButton).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.shareButton).visibility = View.INVISIBLE
                    findViewById<ConstraintLayout>(R.id.progressView).visibility = View.INVISIBLE

                    // The sharing list is the only state that shows no progress view, so the
                    // animation is just paused.
                    findViewById<LottieAnimationView>(R.id.animationView).pauseAnimation()
                }
            }
        }
    }

    private fun loadExtras() {
        // The file is passed through AppController rather than the Intent; with none pending the
        // screen has nothing to do and returns to the main menu.
        if (AppController.getEncryptMenuFile() == null) {
            startActivity(
                Intent(
                    this@EncryptMenuActivity,
                    MainMenuActivity::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            // finish and return keep doEncryption from reading an unset uriFile.
            finish()
            return
        }
        uriFile = AppController.getEncryptMenuFile()!!
        // Clearing the pending file means it is consumed once; a later launch without a new file
        // goes back to the main menu.
        AppController.setEncryptMenuFile(null)
        doEncryption()
    }

    private fun doEncryption() {
        // An encrypted source is decrypted straight away; only plain files can reach the sharing
        // list.
        if (uriFile.isEncrypted) {
            decryptFile()
        } else {
            encryptFile()
        }
    }

    private fun decryptFile() {
        viewState = Enums.EncryptionViewState.DecryptionView

        // The output keeps the source name and extension. createTempFile puts random digits
        // between them, e.g. "report" + ".pdf" gives "report123456.pdf". It needs a prefix of at
        // least three characters, so a shorter name is padded with '_'.
        _tempFile =
            File.createTempFile(uriFile.nameWithOutExtensions.padEnd(3, '_'), uriFile.fileExtension, externalCacheDir)
        // The result is read on IO, and views are only changed in the inner main-thread coroutine.
        job = CoroutineScope(Dispatchers.IO).launch {
            val result: Enums.EncryptDecryptResult =
                token.decryptFile(uriFile.file, _tempFile)
            // Holds the progress animation for at least two seconds, even when decryption finishes
            // sooner.
            delay(2000)
            CoroutineScope(Dispatchers.Main).launch {
                if (result == Enums.EncryptDecryptResult.Success) {
                    viewState = Enums.EncryptionViewState.None(isSuccess = true, isEncryption = false)
                    findViewById<TextView>(R.id.infoLabel).text =
                        getText(R.string.success_file_decryption_alert_message)
                } else {
                    viewState = Enums.EncryptionViewState.None(isSuccess = false, isEncryption = false)
                    // Sets the label after the state change; the redraw it queues changes
                    // visibility and the description, not infoLabel text.
                    findViewById<TextView>(R.id.infoLabel).text = getErrorMessage(result)
                }
            }
        }

    }

    private fun encryptFile() {
        // With no groups and no connections there is nobody to pick, so encryption starts at once
        // with an empty shareList.
        if (token.groups.isEmpty() && token.connections.isEmpty()) {
            encryptButtonTapped()
        } else {
            findViewById<RecyclerView>(R.id.sharingRecyclerView).adapter =
                EncryptionSharesAdapter(this@EncryptMenuActivity)
            findViewById<RecyclerView>(R.id.sharingRecyclerView).layoutManager =
                LinearLayoutManager(
                    this@EncryptMenuActivity,
                    LinearLayoutManager.VERTICAL,
                    false
                )
            // Shows the list and the encrypt button; the work waits until encryptButtonTapped.
            viewState = Enums.EncryptionViewState.SharingView
        }
    }

    private fun encryptButtonTapped() {
        viewState = Enums.EncryptionViewState.EncryptionView
        // Keeps the source extension and appends ".kryp", e.g. "report" and ".pdf" give
        // "report123456.pdf.kryp"; the prefix is padded to three characters as in decryptFile.
        _tempFile = File.createTempFile(
            uriFile.nameWithOutExtensions.padEnd(3, '_'),
            "${uriFile.fileExtension}.kryp",
            externalCacheDir
        )

        // Replaces job with the new coroutine, so onDestroy cancels the latest run.
        job = CoroutineScope(Dispatchers.IO).launch {
            val result: Enums.EncryptDecryptResult =
                token.encryptFile(uriFile.file, _tempFile, this@EncryptMenuActivity.shareList)
            // Same minimum display time as decryption before the result is shown.
            delay(2000)
            CoroutineScope(Dispatchers.Main).launch {
                if (result == Enums.EncryptDecryptResult.Success) {
                    viewState = Enums.EncryptionViewState.None(isSuccess = true, isEncryption = true)
                    findViewById<TextView>(R.id.infoLabel).text =
                        getText(R.string.success_file_encryption_alert_message)
                } else {
                    viewState = Enums.EncryptionViewState.None(isSuccess = false, isEncryption = true)
                    findViewById<TextView>(R.id.infoLabel).text = getErrorMessage(result)
                }
            }
        }
    }

    private fun previewButtonTapped() {
        val intent = Intent(Intent.ACTION_VIEW)
        // The authority string must match the FileProvider declared for this app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            this@EncryptMenuActivity,
            "com.gartenex.kryptos.provider",
            _tempFile
        )

        val type: String = when (uriFile.fileExtension) {
            ".mp3" -> "audio/mpeg"
            ".3gp", ".mp4" -> "video/*"
            ".jpg", ".png", ".jpeg" -> "image/*"
            ".gif" -> "image/gif"
            ".txt" -> "text/plain"
            ".doc", ".docx" -> "text/*"
            ".xls", ".xlsx" -> "application/vnd.ms-excel"
            ".ppt", ".pptx" -> "application/vnd.ms-powerpoint"
            ".mpg", ".avi", ".impe", ".mpeg" -> "video/*"
            ".pdf" -> "application/pdf"
            ".rtf" -> "application/rtf"
            ".wav" -> "audio/x-wav"
            ".rar", ".zip" -> "application/*"
            else -> "*/*"
        }
        intent.setDataAndType(uri, type)
        // Lets the viewing app read the content URI without access to the cache dir itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, 2)

    }

    private fun shareButtonTapped() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "*/*"
        intent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                Objects.requireNonNull(applicationContext),
                "com.gartenex.kryptos.provider",
                _tempFile
            )
        )
        // The chooser titled "Kryptos" lists apps that accept ACTION_SEND; request code 2 is the
        // same as for the preview.
        startActivityForResult(Intent.createChooser(intent, "Kryptos"), 2)
    }

    override fun shareClick(share: Pair<Enums.EncryptTarget, UUID>, isSelected: Boolean) {
        // Called by the adapter on each toggle; remove drops one matching pair, and Pair compares
        // by value, so a new Pair with the same target and UUID matches.
        if (!isSelected) {
            this.shareList.remove(share)
        } else {
            this.shareList.add(share)
        }
    }

    /**
     * Only called for a failed result; KeyNotFound and FileHeaderError get their own text and
     * every other value gets the generic error.
     */
    fun getErrorMessage(result: Enums.EncryptDecryptResult): CharSequence {
        return when (result) {
            Enums.EncryptDecryptResult.KeyNotFound -> resources.getString(R.string.noKeyText)
            Enums.EncryptDecryptResult.FileHeaderError -> resources.getString(R.string.noSuitableHeaderText)
            else -> resources.getString(R.string.unexpectederror)
        }
    }
}

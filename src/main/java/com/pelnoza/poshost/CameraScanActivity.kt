/*
 * Shows a full-screen camera scanner that decodes a fixed set of barcode formats and reports what
 * it reads through static callbacks in the companion object. Host code sets onCode and onClosed,
 * then calls open. onCreate registers the instance as current, builds the view tree, and starts
 * decoding once camera permission is held. In single mode the first read closes the scanner. In
 * continuous mode each read goes to onCode, and the scanner stays open until the host calls
 * feedback with close or the user dismisses it. close and onDestroy share the finished flag and
 * clear the callbacks first, so onClosed fires at most once per scanner.
 */
package com.pelnoza.poshost

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.camera.CameraSettings

/**
 * Full-screen in-app barcode scanner.
 */
class CameraScanActivity : AppCompatActivity() {

    /**
     * Static state here is shared between host code and whichever scanner instance is currently
     * shown.
     */
    companion object {
        const val EXTRA_CONTINUOUS = "continuous"
        const val EXTRA_LABELS = "labels"

        private const val TAG = "CameraScanActivity"
        private const val REQ_CAMERA = 1482
        /**
         * An identical code is dropped if read again within this window: a repeat at 1200 ms is
         * ignored, while one at 1600 ms is counted again.
         */
        private const val SAME_CODE_MS = 1500L

        val FORMATS: List<BarcodeFormat> = listOf(
            BarcodeFormat.QR_CODE,
            BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8,
            BarcodeFormat.CODE_128,
            BarcodeFormat.UPC_A
        )

        val DECODE_HINTS: Map<DecodeHintType, Any> = mapOf(
            DecodeHintType.TRY_HARDER to true
        )

        /**
         * label() falls back to these texts when the caller omits a key or passes a blank value.
         */
        private val DEFAULT_LABELS: Map<String, String> = mapOf(
            "title" to "Scan a code",
            "torchOn" to "Light on",
            "torchOff" to "Light off",
            "cancel" to "Cancel",
            "done" to "Done",
            "noCamera" to "The camera is not allowed. Allow the camera for this app in Settings, then try again.",
            "cameraFailed" to "The camera could not be opened."
        )

        /** Receives each code read in continuous mode. */
        @Volatile
        var onCode: ((String) -> Unit)? = null

        /**
         * Called once when the scanner closes, with (code, cumulativeCount, error).
         */
        @Volatile
        var onClosed: ((String?, Int, String?) -> Unit)? = null

        /** The scanner currently shown, if any. */
        @Volatile
        private var current: CameraScanActivity? = null

        /**
         * This is true from onCreate of a scanner until its onDestroy clears current.
         */
        val isOpen: Boolean get() = current != null

        fun open(context: Context, continuous: Boolean, labels: Map<String, String>) {
            val intent = Intent(context, CameraScanActivity::class.java).apply {
                putExtra(EXTRA_CONTINUOUS, continuous)
                // The labels are copied into a HashMap so the extra is Serializable; onCreate
                // reads them back with getSerializableExtra.
                putExtra(EXTRA_LABELS, HashMap(labels))
            }
            context.startActivity(intent)
        }

        /**
         * Shows the given text and tone on the open scanner, or closes it when [close] is set.
         */
        fun feedback(text: String, tone: String, close: Boolean = false) {
            // The work is posted to the UI thread because it touches views. current is read again
            // inside because the scanner may be gone by the time the block runs. With no scanner
            // open, the call does nothing.
            current?.runOnUiThread {
                val activity = current ?: return@runOnUiThread
                if (close) {
                    activity.close(null, null)
                } else {
                    activity.showFeedback(text, tone)
                }
            }
        }
    }

    private lateinit var view: DecoratedBarcodeView

    private lateinit var status: TextView

    private lateinit var torch: Button

    private var continuous = false

    /**
     * This flag is set once, by close or onDestroy. After that, further reads are ignored and
     * onClosed is not called again.
     */
    private var finished = false

    /**
     * Set only when the permission request is refused, so a later dismissal reports CAMERA_DENIED
     * instead of SCAN_CANCELLED.
     */
    private var permissionDenied = false

    private var torchOn = false

    /**
     * Counts accepted reads, including the single-mode read that closes the scanner, and is passed
     * to onClosed.
     */
    private var count = 0

    /**
     * lastCode and lastAt together drive the duplicate suppression in the decode callback.
     */
    private var lastCode = ""

    private var lastAt = 0L

    private var labels: Map<String, String> = DEFAULT_LABELS

    /**
     * The tone generator is created lazily on the first cue and released in onDestroy.
     */
    private var toneGenerator: ToneGenerator? = null

    /**
     * For example, labels["cancel"] = "" yields "Cancel". A key missing from both maps yields an
     * empty string.
     */
    private fun label(key: String): String = labels[key].takeUnless { it.isNullOrBlank() } ?: (DEFAULT_LABELS[key] ?: "")

    /**
     * toInt truncates the result: 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        resources.displayMetrics
    ).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        continuous = intent.getBooleanExtra(EXTRA_CONTINUOUS, false)
        @Suppress("UNCHECKED_CAST")
        labels = DEFAULT_LABELS + ((intent.getSerializableExtra(EXTRA_LABELS) as? HashMap<String, String>) ?: emptyMap())
        // current is set before the UI is built so that feedback can reach this instance as soon
        // as it exists.
        current = this

        buildUi()
        // Without the permission the UI is still shown; decoding then starts from
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startDecoding()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    private fun buildUi() {
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        view = DecoratedBarcodeView(this).apply {
            // Decode only the listed formats, trying harder on each frame.
            barcodeView.decoderFactory =
                DefaultDecoderFactory(FORMATS, DECODE_HINTS, null, 0)

            barcodeView.cameraSettings = CameraSettings().apply {
                isAutoFocusEnabled = true
                isContinuousFocusEnabled = true
                isBarcodeSceneModeEnabled = true
            }
            setStatusText(label("title"))
        }
        root.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Controls sit over a dark band at the bottom of the scanner.
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // An alpha of 210 out of 255 keeps the camera image faintly visible behind the
            // controls.
            setBackgroundColor(Color.argb(210, 0, 0, 0))
            setPadding(dp(12), dp(10), dp(12), dp(12))
        }
        status = TextView(this).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            minHeight = dp(44)
            text = label("title")
        }
        bar.addView(status, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        torch = Button(this).apply {
            text = label("torchOn")
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            isAllCaps = false
            minHeight = dp(52)
            setOnClickListener { toggleTorch() }
        }
        // The torch button is hidden on devices without a flash.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            torch.visibility = View.GONE
        }
        val cancel = Button(this).apply {
            // Both labels lead to close(null, null); only in single mode does that report
            // SCAN_CANCELLED.
            text = label(if (continuous) "done" else "cancel")
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            isAllCaps = false
            minHeight = dp(52)
            setOnClickListener { close(null, null) }
        }

        // Weight 1 splits the row equally. When the torch is GONE, the cancel button takes the
        // full width.
        fun wide() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { setMargins(dp(4), dp(6), dp(4), 0) }
        buttons.addView(torch, wide())
        buttons.addView(cancel, wide())
        bar.addView(buttons, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        root.addView(bar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))
        setContentView(root)
    }

    private fun startDecoding() {
        try {
            // decodeContinuous keeps delivering frames. Single mode stops through the finished
            // flag and close rather than through a one-shot decode.
            view.decodeContinuous(object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult?) {
                    // A null result or whitespace-only text becomes empty and is skipped.
                    val code = result?.text?.trim().orEmpty()
                    if (code.isEmpty() || finished) return

                    val now = System.currentTimeMillis()
                    // The same code sitting in front of the lens would otherwise fire a storm of
                    // identical frames.
                    if (code == lastCode && now - lastAt < SAME_CODE_MS) return
                    lastCode = code
                    lastAt = now
                    count += 1
                    // Neutral cue for a read code; acceptance is reported through showFeedback().
                    cue(false)

                    // In single mode the first accepted code ends the scan and is handed to
                    // onClosed.
                    if (!continuous) {
                        close(code, null)
                        return
                    }
                    status.text = code
                    // onCode is read on every result, so the host can replace it while the scanner
                    // is open.
                    onCode?.invoke(code)
                }

                override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {}
            })
            // If the camera fails to start, the failure is only shown in the status line; the
            // scanner stays open until dismissed.
            view.resume()
        } catch (error: Throwable) {
            Log.w(TAG, "camera start failed: ${error.message}")
            status.text = label("cameraFailed")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA) return
        // An empty grantResults array, as from an interrupted request, is treated as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDecoding()
        } else {
            status.text = label("noCamera")
            status.setTextColor(Color.rgb(255, 196, 0))
            permissionDenied = true
        }
    }

    private fun toggleTorch() {
        // The flag is flipped before the call so the catch block can reset it, leaving the label
        // unchanged.
        torchOn = !torchOn
        try {
            if (torchOn) view.setTorchOn() else view.setTorchOff()
            torch.text = label(if (torchOn) "torchOff" else "torchOn")
        } catch (error: Throwable) {
            // Treat the lamp as off when it cannot be switched.
            torchOn = false
            Log.w(TAG, "torch failed: ${error.message}")
        }
    }

    private fun showFeedback(text: String, tone: String) {
        status.text = text
        // Only the tone "ok" gives white text without an extra cue. Any other string gives amber
        // text plus the refusal cue.
        status.setTextColor(if (tone == "ok") Color.WHITE else Color.rgb(255, 196, 0))
        // Only a refused code gets the refusal cue.
        if (tone != "ok") cue(true)
    }

    /**
     * A read gives 60 ms of vibration and a 120 ms beep; a refusal gives 220 ms and a 250 ms NACK
     * tone. Failures are swallowed, so feedback never throws from here.
     */
    private fun cue(refused: Boolean) {
        try {
            @Suppress("DEPRECATION")
            (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
                ?.vibrate(if (refused) 220L else 60L)
        } catch (_: Throwable) {
        }
        try {
            if (toneGenerator == null) {
                // The volume is 80 on ToneGenerator's 0 to 100 scale, on the music stream.
                toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
            }
            toneGenerator?.startTone(
                if (refused) ToneGenerator.TONE_PROP_NACK else ToneGenerator.TONE_PROP_BEEP,
                if (refused) 250 else 120
            )
        } catch (_: Throwable) {
        }
    }

    /** Ends the scan once and reports it through [onClosed]. */
    private fun close(code: String?, error: String?) {
        // Guards against a second close, for example a tap on Cancel racing a host feedback close.
        if (finished) return
        finished = true

        // A caller-supplied error always wins; then an explicit denial; otherwise a dismissal
        // only counts as a cancellation for a single-scan sheet.
        val failure = error ?: when {
            // Outcomes: a read in single mode gives (code, null), Back in single mode gives
            // SCAN_CANCELLED, and Done in continuous mode gives no error.
            code == null && permissionDenied -> "CAMERA_DENIED"
            code == null && continuous.not() -> "SCAN_CANCELLED"
            else -> null
        }

        try {
            // The camera is paused before finish so it stops feeding frames while the activity
            // winds down.
            view.pause()
        } catch (_: Throwable) {
        }
        // Both static callbacks are cleared before the captured one runs, so a callback that opens
        // a new scanner and sets fresh callbacks does not have them wiped.
        val callback = onClosed
        onClosed = null
        onCode = null
        finish()
        callback?.invoke(code, count, failure)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes through close so that onClosed reports the dismissal.
        close(null, null)
    }

    override fun onResume() {
        super.onResume()
        // The camera is resumed only while the scan is live and permission is held, so it does not
        // restart after close or before the grant.
        if (!finished && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                view.resume()
            } catch (_: Throwable) {
            }
        }
    }

    override fun onPause() {
        try {
            view.pause()
        } catch (_: Throwable) {
        }
        super.onPause()
    }

    override fun onDestroy() {
        // current is cleared only if it still points here, so a newer scanner that registered
        // itself stays reachable.
        if (current === this) current = null
        // A destroy without close, such as the system finishing the activity, reports
        // SCAN_CANCELLED even in continuous mode.
        if (!finished) {
            finished = true
            val callback = onClosed
            onClosed = null
            onCode = null
            callback?.invoke(null, count, "SCAN_CANCELLED")
        }
        try {
            toneGenerator?.release()
        } catch (_: Throwable) {
        }
        toneGenerator = null
        super.onDestroy()
    }
}

/*
 * Runs a device's onboarding inside one LinearLayout that is rebuilt for each screen. Each screen
 * method clears the layout with reset() and then adds its own title, inputs and buttons, so only
 * one screen exists at a time. Network calls go through callApi, which marks the view busy and
 * runs the client call on a worker thread. It then hands the outcome back on the UI thread to the
 * screen's success or failure lambda. Verification leaves a ticket and a store list, and
 * routeAfterVerify uses the mode to choose the next step: PIN reset, device binding, sign-up, or a
 * waiter join request that is polled until the till answers. Every timer runs on one main-thread
 * Handler, and reset() or dispose() removes them.
 */
package com.pelnoza.poshost

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Single-screen onboarding wizard: account or SMS sign-in, store choice, new-store sign-up,
 * PIN reset ([Mode.FORGOT_PIN]) and waiter join requests ([Mode.WAITER_JOIN]).
 *
 * Screens: account / phone entry -> code entry (60s resend countdown) -> store choice
 * (list / bind / sign-up) -> done. PIN reset ends with [onPinChanged] instead of binding
 * a device.
 */
class PhoneOnboardingView(
    private val activity: Activity,
    private val mode: Mode,
    private val currentStoreId: Long?,
    /** The employee whose PIN is reset; an account sign-in in [Mode.FORGOT_PIN] needs one. */
    private val employeeId: Long? = null,
    private val cloudBase: () -> String,
    private val deviceCode: () -> String,
    private val onActivated: (ActivationResult) -> Unit,
    private val onPinChanged: (PinReset) -> Unit = {},
    /** When non-null, a "use activation code" link is shown on the account and phone screens. */
    private val onUseCode: (() -> Unit)? = null,
    /** Called when the waiter's join request is approved on the till. */
    private val onWaiterApproved: (WaiterJoinStatus.Approved) -> Unit = {},
    private val deviceName: () -> String = { Build.MODEL ?: "" },
    /** First-time PIN setup reads "Set PIN" instead of "Forgot PIN". */
    private val firstSetup: Boolean = false,
    /** Leaves the wizard (back to the staff list, or to the QR scan while waiting). */
    private val onBack: () -> Unit = {},
) {
    // Chooses the first screen in start(), which links each screen offers, and which branch
    // routeAfterVerify takes after verification.
    enum class Mode { ACTIVATE, FORGOT_PIN, WAITER_JOIN }

    companion object {
        /** Resend countdown in seconds. */
        const val RESEND_SECONDS = 60

        /** WAITER_JOIN status poll interval. */
        const val POLL_MILLIS = 3_000L

        /** After this long the join wait shows the "till may be off" hint plus the QR escape. */
        const val WAIT_HINT_MILLIS = 60_000L

        /** Tag of the resend button while its countdown runs; it stays disabled. */
        private const val RESEND_LOCKED = "resend-locked"

        /**
         * Picks one of three translations from UiLanguage.current: "en" gives the English text,
         * "zh" gives the Chinese text, and any other value gives the Thai text. The language is
         * read at each call, so text already on screen keeps its wording until the screen is
         * rebuilt.
         */
        fun tri(th: String, en: String, zh: String): String =
            when (UiLanguage.current) {
                "en" -> en
                "zh" -> zh
                else -> th
            }

        /** Join-specific wording, or null to fall back to [message]. */
        fun waiterJoinMessage(e: TillError): String? =
            when (e) {
                // Only these four errors get join wording. Every other error returns null, so
                // callers fall back to message(). It is used as callApi's failText for the waiter
                // stores and join calls, and directly by the status poll.
                TillError.InvalidCode -> tri(
                    "การเข้าสู่ระบบหมดอายุ กลับไปรับรหัส SMS ใหม่",
                    "Your sign-in lapsed. Go back and get a new SMS code.",
                    "登录已失效，请返回重新获取短信验证码。",
                )
                // The status poll treats NotAllowed as final and ends the wait with this text.
                TillError.NotAllowed -> tri(
                    "เบอร์นี้ไม่ได้รับอนุญาตให้เข้าร้านนี้ ให้เจ้าของร้านเพิ่มเบอร์ในหลังบ้าน หรือใช้การสแกน QR",
                    "This phone number is not allowed in that store. Ask the owner to add it in the back office, or scan the till QR.",
                    "这个手机号没有被这家店授权。请让老板在后台添加你的手机号，或改用扫码。",
                )
                is TillError.Unreachable -> tri(
                    "มือถือไม่มีอินเทอร์เน็ต ตรวจสอบ Wi-Fi หรือเน็ตมือถือ (การเข้าด้วยเบอร์ต้องออนไลน์) หรือสแกน QR ที่เครื่องแคชเชียร์แทน",
                    "No internet on this phone. Check Wi-Fi or mobile data (phone sign-in needs the internet), or scan the till QR instead.",
                    "手机没有网络。请检查 Wi-Fi 或流量（手机号加入需要上网），或改用扫码。",
                )
                TillError.Unavailable -> tri(
                    "ระบบไม่พร้อมชั่วคราว ลองใหม่ หรือสแกน QR ที่เครื่องแคชเชียร์",
                    "The service is busy. Try again, or scan the till QR.",
                    "服务暂时不可用，请重试，或改用扫码。",
                )
                else -> null
            }

        /**
         * Gives shared wording for every TillError. The when is an expression with no else branch,
         * so it must cover each case, and a new TillError case needs a branch here. Only the
         * Unexpected branch has a side effect: it logs the HTTP status before returning the
         * generic text.
         */
        fun message(e: TillError): String =
            when (e) {
                TillError.NotAllowed -> tri("ไม่ได้รับอนุญาต", "Not allowed", "没有权限")
                TillError.InvalidCode -> tri("รหัสไม่ถูกต้องหรือหมดอายุ", "Wrong or expired code", "验证码不对或已过期")
                TillError.TooManyAttempts -> tri("ลองหลายครั้งเกินไป รอสักครู่", "Too many tries, wait a few minutes", "试太多次了，请等几分钟")
                TillError.Unavailable -> tri("ระบบ SMS ไม่พร้อม ลองใหม่ภายหลัง", "Service unavailable, try again later", "服务暂时不可用，请稍后再试")
                // Worded for sign-up: the number already owns a store, so the user is sent back to
                // pick that store instead of creating another.
                TillError.Conflict -> tri(
                    "เบอร์นี้มีร้านอยู่แล้ว กลับไปเลือกร้านเดิม",
                    "This number already has a store; go back and pick it",
                    "这个手机号已有店铺，请返回选择原店铺",
                )
                TillError.StoreNotReady -> tri(
                    "ร้านนี้ใบอนุญาตหมดอายุหรือยังไม่มี กรุณาติดต่อผู้ดูแลเพื่อต่ออายุ",
                    "This store's license has expired or is missing; ask the administrator to renew it",
                    "这家店的授权已过期或还没有授权，请联系管理员续期",
                )
                TillError.BadInput -> tri("ข้อมูลไม่ถูกต้อง", "Check what you typed", "输入有误，请检查")
                is TillError.Unreachable -> tri(
                    "เชื่อมต่อเซิร์ฟเวอร์ไม่ได้ ตรวจสอบอินเทอร์เน็ต",
                    "No network, check the internet",
                    "没有网络，请检查网络",
                )
                is TillError.Unexpected -> {
                    // The status is only logged; the user sees just the generic retry text.
                    Log.w("PhoneOnboarding", "unexpected http status=" + e.status)
                    tri(
                        "ไม่สำเร็จ ลองใหม่ หรือติดต่อฝ่ายสนับสนุน",
                        "Did not work, retry or contact support",
                        "没成功，请重试，仍不行请联系技术支持",
                    )
                }
            }
    }

    // Init blocks and property initializers run in the order written. So the language is loaded
    // before root and the clients are created, and before start() builds any text with tri().
    init {
        // Load the UI language before any text is built.
        UiLanguage.load(activity)
    }

    /** The view to show. Addable to any layout; call [start] once after adding. */
    val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // Every call on this client and on waiterClient is made from a worker thread, started either
    // by callApi or by the status poll.
    private val client = PhoneOnboardingClient()
    private val waiterClient = WaiterJoinClient()
    // Main-looper handler for the resend countdown, the elapsed-wait ticker and the status poll.
    // reset() and dispose() remove their callbacks from it.
    private val handler = Handler(Looper.getMainLooper())

    // Flow state.
    private var phone = ""
    // Set by each successful requestOtp and sent with the typed code in verify(). A resend
    // replaces it, so verification uses the challenge from the latest successful request.
    private var challenge = ""
    // Issued by verify() or passwordVerify() and passed to every later call: bind, signup,
    // resetPin, and the waiter stores, join and status calls. It is overwritten on each
    // verification and reset() does not clear it.
    private var ticket = ""
    // Store chosen for the PIN reset. It is set only in routeAfterVerify's FORGOT_PIN branch, just
    // before showNewPin() runs.
    private var storeForPin: Long? = null
    // While on the account screen an invalid-code failure reads as a wrong account or password.
    private var accountScreen = false
    // True only after a successful account sign-in. routeAfterVerify then refuses sign-up when the
    // account has no store, and in FORGOT_PIN it requires employeeId.
    private var viaAccount = false
    // Set by callApi while a request is in flight and cleared on the UI thread when it returns.
    // Most click handlers and the code watcher check it before starting another request.
    private var busy = false
    // Set only by dispose(). Results and timer ticks that arrive afterwards are dropped.
    private var disposed = false
    // The current countdown tick, kept so that a new countdown, reset() or dispose() can remove
    // its pending post.
    private var resendRunnable: Runnable? = null

    // The tapped button (its label is restored when the call ends), the current error view,
    // the waiter status poll and the elapsed-wait ticker.
    private var tapped: Button? = null
    // Original label of the tapped button, saved when a call starts and written back when it ends.
    private var tappedText: CharSequence? = null
    // Error view of the current store-choice screen. bind() and joinStore() write into it so a
    // failure shows where the user tapped. reset() clears it.
    private var lastErr: TextView? = null
    // Non-null only while a join request is being waited on. The elapsed ticker stops when it is
    // null, and a finished poll drops its answer unless this still holds that same poll.
    private var pollRunnable: Runnable? = null
    private var elapsedRunnable: Runnable? = null

    // Builds the first screen; root stays empty until this runs.
    fun start() {
        // Waiter join starts at the phone number; the other modes start account-first.
        if (mode == Mode.WAITER_JOIN) showPhone() else showAccount()
    }

    // ─── Screen: account sign-in ──────────────────────────────────────────────────────────
    private fun showAccount() {
        // Clears the previous screen and cancels its timers before this screen is built.
        reset()
        accountScreen = true
        title(
            if (mode == Mode.FORGOT_PIN)
                tri(
                    th = if (firstSetup) "ตั้ง PIN: เข้าด้วยบัญชี" else "ลืม PIN: เข้าด้วยบัญชี",
                    en = if (firstSetup) "Set PIN: sign in with your account" else "Forgot PIN: sign in with your account",
                    zh = if (firstSetup) "设置 PIN：登录账号" else "忘记 PIN：登录账号",
                )
            else tri("เข้าสู่ระบบด้วยบัญชี", "Sign in with your account", "用账号登录"),
        )
        // Account name field: at most 190 characters, with keyboard suggestions off. Its text is
        // read when the call runs.
        val username = edit(tri("บัญชี (เช่น SHOP01)", "Account (e.g. SHOP01)", "账号（例如 SHOP01）"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 190, "account-username")
        // Password field: at most 200 characters, masked by the password input type.
        val password = edit(tri("รหัสผ่าน", "Password", "密码"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 200, "account-password")
        root.addView(username)
        root.addView(password)
        val err = errorView()
        root.addView(err)
        // Checks input locally before any request. A blank account or an empty password shows a
        // hint instead. The password is tested with isEmpty, so a password made only of spaces is
        // still sent.
        root.addView(button(tri("เข้าสู่ระบบ", "Sign in", "登录"), "account-sign-in") {
            if (busy) return@button
            if (username.text.isBlank() || password.text.isEmpty()) {
                err.text = tri("กรอกบัญชีและรหัสผ่าน", "Enter account and password", "请输入账号和密码")
                return@button
            }
            err.text = ""
            // On success the ticket is stored and routing continues with the stores the account
            // can reach.
            callApi(
                call = { client.passwordVerify(cloudBase(), username.text.toString(), password.text.toString()) },
                err = err,
                onFail = {
                    // Clear the password after a failed attempt.
                    password.setText("")
                },
            ) { verified ->
                ticket = verified.ticket
                viaAccount = true
                // Leaves account mode before routing, so failures on the following screens use the
                // shared messages.
                accountScreen = false
                routeAfterVerify(verified.stores)
            }
        })
        // In FORGOT_PIN the link reads as SMS verification of the owner's phone; otherwise it
        // offers a new store. Both lead to showPhone().
        root.addView(link(
            if (mode == Mode.FORGOT_PIN)
                tri("ใช้ SMS ยืนยันเบอร์เจ้าของแทน", "Use an SMS code to the owner's phone instead", "改用手机短信验证")
            else tri("ไม่มีบัญชี? เปิดร้านใหม่ด้วยเบอร์โทร", "No account? Open a new store with a phone number", "没有账号？用手机开新店"),
            "use-phone-sms",
        ) {
            // Clears both account flags so the next verification is handled as a phone sign-in.
            accountScreen = false
            viaAccount = false
            showPhone()
        })
        // Shown only when the host supplied onUseCode; tapping it hands control back to the host.
        if (onUseCode != null) {
            root.addView(link(tri("ใช้รหัสเปิดเครื่อง 6 หลัก", "Use 6-digit activation code", "用激活码"), "use-activation-code") { onUseCode() })
        }
    }

    // Stops the view for good. Results of calls still in flight are dropped when they arrive, and
    // pending countdown, poll and elapsed callbacks are removed. Worker threads are not
    // interrupted, and root is left as it is.
    fun dispose() {
        disposed = true
        resendRunnable?.let { handler.removeCallbacks(it) }
        // Also stops the elapsed ticker, because stopPolling() calls stopElapsed().
        stopPolling()
    }

    // ─── Screen: phone entry ──────────────────────────────────────────────────────────────
    private fun showPhone() {
        reset()
        title(
            if (mode == Mode.FORGOT_PIN) {
                if (firstSetup) tri("ตั้ง PIN", "Set PIN", "设置 PIN") else tri("ลืม PIN", "Forgot PIN", "忘记 PIN")
            } else {
                if (mode == Mode.WAITER_JOIN) tri("เข้าสู่ระบบด้วยเบอร์โทร", "Sign in with phone", "用手机号登录") else tri("ใส่เบอร์มือถือ", "Enter your phone number", "输入手机号")
            },
        )
        // Prefilled with phone, so coming back from the code screen shows the last accepted number
        // in the form toE164 returned.
        val phoneEdit = edit(
            hint = "0812345678",
            inputType = InputType.TYPE_CLASS_PHONE,
            maxLen = 14,
            contentDesc = "phone",
        ).apply {
            setText(phone)
            textSize = 28f
        }
        root.addView(phoneEdit)
        val err = errorView()
        root.addView(err)
        root.addView(
            button(tri("รับรหัส", "Get code", "获取验证码"), "get-code") {
                if (busy) return@button
                // toE164 returns null for input it rejects. Only a non-null result is stored in
                // phone and sent.
                val e164 = ThaiPhone.toE164(phoneEdit.text)
                if (e164 == null) {
                    err.text = tri("เบอร์ไม่ถูกต้อง (เช่น 081 234 5678)", "Invalid number (e.g. 081 234 5678)", "手机号不对（例如 081 234 5678）")
                    return@button
                }
                err.text = ""
                phone = e164
                // The code screen opens only after requestOtp succeeds and its challenge has been
                // saved.
                sendCode(err) { showCode() }
            },
        )
        // Waiter join has no account path.
        if (mode != Mode.WAITER_JOIN) {
            root.addView(link(tri("ใช้บัญชีและรหัสผ่านแทน", "Use account and password instead", "改用账号密码"), "use-account") { showAccount() })
        }
        if (onUseCode != null) {
            root.addView(link(tri("ใช้รหัสเปิดเครื่อง 6 หลัก", "Use 6-digit activation code", "用激活码"), "use-activation-code") { onUseCode() })
        }
    }

    /** Sends (or resends) the SMS code; on success runs [then]. */
    private fun sendCode(err: TextView, then: () -> Unit) {
        // The new challenge replaces any earlier one before then() runs.
        callApi(
            call = { client.requestOtp(cloudBase(), phone) },
            err = err,
        ) { otp ->
            challenge = otp.challenge
            then()
        }
    }

    // ─── Screen: code entry ───────────────────────────────────────────────────────────────
    private fun showCode() {
        reset()
        title(tri("ใส่รหัส 6 หลักจาก SMS", "Enter the 6-digit SMS code", "输入短信里的 6 位验证码"))
        // Shows where the code was sent, using ThaiPhone.display on the stored number.
        root.addView(text(tri("ส่งรหัสไปที่ ${ThaiPhone.display(phone)}", "Sent to ${ThaiPhone.display(phone)}", "已发送到 ${ThaiPhone.display(phone)}")))
        // Six-digit numeric field. The length filter also caps text that the watcher writes back.
        val codeEdit = edit(
            hint = "000000",
            inputType = InputType.TYPE_CLASS_NUMBER,
            maxLen = 6,
            contentDesc = "sms-code",
        ).apply {
            textSize = 32f
            gravity = Gravity.CENTER
        }
        val err = errorView()
        // Normalizes the typed or pasted text and submits as soon as the code is complete.
        codeEdit.addTextChangedListener(object : TextWatcher {
            // Guards against re-entry. Replacing the text inside afterTextChanged fires the
            // watcher again, and that nested call must return at once.
            private var fixing = false
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) = Unit
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) = Unit
            override fun afterTextChanged(e: Editable?) {
                if (fixing || e == null) return
                // The normalized form of what was typed or pasted. When it differs, the field is
                // rewritten, and the completeness check below uses the normalized digits.
                val digits = ActivationCode.normalize(e)
                if (digits != e.toString()) {
                    fixing = true
                    e.replace(0, e.length, digits)
                    fixing = false
                }
                // Submits as soon as the code is complete. busy stops a second submit while a
                // verify is running. A failed verify clears the field, so the next complete entry
                // submits again.
                if (ActivationCode.isComplete(digits) && !busy) submitCode(digits, codeEdit, err)
            }
        })
        root.addView(codeEdit)
        root.addView(err)
        // Resend unlocks after a 60s countdown.
        val resend = button("", "resend-code") {}.apply { isEnabled = false }
        // Replaces the listener set by button(), so this button is never recorded in tapped and
        // its label gets no busy ellipsis. The isEnabled check ignores clicks while the countdown
        // runs.
        resend.setOnClickListener {
            if (busy || !resend.isEnabled) return@setOnClickListener
            err.text = ""
            // A successful resend restarts the countdown. After a failed one,
            // setButtonsBusy(false) enables the button again because its lock tag is already
            // cleared.
            sendCode(err) { startCountdown(resend) }
        }
        root.addView(resend)
        // Starts locked at once, because a code was just sent.
        startCountdown(resend)
        root.addView(link(tri("เปลี่ยนเบอร์", "Change number", "换手机号"), "change-phone") { showPhone() })
        codeEdit.requestFocus()
    }

    // Runs one tick at once, then reposts it every second. With RESEND_SECONDS at 60, the label
    // counts from 60s down to 1s over the first 60 ticks, and the run about 60 seconds in enables
    // the button and clears the tag. Removing the previous tick first stops two countdowns from
    // writing to the same button.
    private fun startCountdown(resend: Button) {
        resendRunnable?.let { handler.removeCallbacks(it) }
        var left = RESEND_SECONDS
        val tick = object : Runnable {
            override fun run() {
                // After dispose() the chain ends without posting again.
                if (disposed) return
                if (left > 0) {
                    resend.isEnabled = false
                    // The tag stops setButtonsBusy(false) from enabling the button while the count
                    // is still running.
                    resend.tag = RESEND_LOCKED
                    resend.text = tri("ส่งรหัสอีกครั้ง (${left}s)", "Resend code (${left}s)", "重新发送（$left 秒）")
                    left--
                    handler.postDelayed(this, 1000)
                } else {
                    resend.isEnabled = true
                    resend.tag = null
                    resend.text = tri("ส่งรหัสอีกครั้ง", "Resend code", "重新发送")
                }
            }
        }
        resendRunnable = tick
        tick.run()
    }

    // Verifies phone, the saved challenge and the typed code. On success the ticket is saved and
    // routing continues with the returned stores.
    private fun submitCode(code: String, codeEdit: EditText, err: TextView) {
        err.text = ""
        callApi(
            call = { client.verify(cloudBase(), phone, challenge, code) },
            err = err,
            // Clear the code after a failure so the next digits start fresh.
            onFail = { codeEdit.setText("") },
        ) { verified ->
            ticket = verified.ticket
            routeAfterVerify(verified.stores)
        }
    }

    /** Routes to the next screen once the phone or account is verified. */
    private fun routeAfterVerify(stores: List<TillStore>) {
        // WAITER_JOIN ignores the stores returned by verification and fetches joinable stores from
        // the waiter client instead.
        if (mode == Mode.WAITER_JOIN) { loadWaiterStores(); return }
        // FORGOT_PIN never binds or signs up; it only settles which store the new PIN is for.
        if (mode == Mode.FORGOT_PIN) {
            // An account sign-in without a picked employee has no PIN to reset.
            if (viaAccount && employeeId == null) {
                // Shown instead of the PIN screen. Its only button leaves the wizard through
                // onBack.
                showMessage(
                    tri("ยังไม่ได้เลือกชื่อพนักงาน", "No employee picked yet", "还没有选择员工名字"),
                )
                root.addView(button(tri("กลับไปเลือกชื่อ", "Back to the list", "返回名单"), "back-to-roster") {
                    onBack()
                })
                return
            }
            // Prefer the store this device already belongs to.
            val picked = stores.firstOrNull { it.storeId == currentStoreId }
            when {
                // Tries in order: the device's current store if it is listed, then the only store,
                // then a message when there is none, and otherwise a list. Example: with stores 5
                // and 9 and currentStoreId 9, the flow goes straight to store 9. With
                // currentStoreId null, the same stores show the list.
                picked != null -> { storeForPin = picked.storeId; showNewPin() }
                stores.size == 1 -> { storeForPin = stores[0].storeId; showNewPin() }
                stores.isEmpty() -> showMessage(
                    tri("เบอร์นี้ไม่มีร้านในระบบ", "No store found for this number", "这个手机号下没有店铺"),
                )
                else -> showStoreList(stores) { store ->
                    storeForPin = store.storeId
                    showNewPin()
                }
            }
            return
        }
        // An account sign-in with no store does not lead to sign-up.
        if (stores.isEmpty() && viaAccount) {
            // An account with no store only gets a message; sign-up is reached only through an SMS
            // sign-in.
            showMessage(
                tri("บัญชีนี้ไม่มีร้านในระบบ", "No store found for this account", "这个账号下没有店铺"),
            )
            return
        }
        when {
            // A phone sign-in with no store goes to sign-up, a single store is bound at once, and
            // more stores show a list. Example: an SMS sign-in returning two stores shows the
            // list, and each tap calls bind().
            stores.isEmpty() -> showSignup()
            stores.size == 1 -> bind(stores[0])
            else -> showStoreList(stores) { store -> bind(store) }
        }
    }

    // ─── WAITER_JOIN: request to join a running till ─────────────────────────────────────

    private fun loadWaiterStores() {
        reset()
        title(tri("เลือกร้าน", "Choose your store", "选择店铺"))
        val err = errorView()
        // Kept so joinStore() reports its failure on this screen when there is only one store and
        // no list is shown.
        lastErr = err
        root.addView(err)
        // Fetches joinable stores with the ticket. A failure uses the join wording first, then the
        // shared messages.
        callApi(
            call = { waiterClient.stores(cloudBase(), ticket) },
            err = err,
            failText = Companion::waiterJoinMessage,
        ) { stores ->
            when {
                // An empty list is a successful answer, not an error.
                stores.isEmpty() -> showMessage(
                    tri(
                        "เบอร์นี้ไม่มีร้านให้เข้าร่วม ให้เจ้าของร้านเพิ่มเบอร์นี้ก่อน",
                        "No store to join for this number. Ask the owner to add you first.",
                        "这个手机号下没有可加入的店铺，请先让老板添加你",
                    ),
                )
                // A single store is joined directly, without showing a list.
                stores.size == 1 -> joinStore(stores[0])
                else -> showWaiterStoreList(stores)
            }
        }
    }

    private fun showWaiterStoreList(stores: List<WaiterStore>) {
        reset()
        title(tri("เลือกร้าน", "Choose your store", "选择店铺"))
        val err = errorView()
        lastErr = err
        root.addView(err)
        for (store in stores) {
            // Adds the brand as a second line only when it is set and differs from the store name.
            // The nearby flag adds one more line.
            var label = if (store.brandName.isNotBlank() && store.brandName != store.storeName)
                "${store.storeName}\n${store.brandName}"
            else store.storeName
            if (store.nearby) {
                label += "\n" + tri("ร้านที่คุณอยู่", "You are here", "你所在的店")
            }
            root.addView(
                Button(activity).apply {
                    text = label
                    textSize = 20f
                    isAllCaps = false
                    minimumHeight = dp(64)
                    contentDescription = "store-${store.storeId}"
                    layoutParams = margins(8)
                    // Sets tapped itself, because this Button is built here and not through
                    // button(). The busy check stops a second join while one is running.
                    setOnClickListener {
                        if (!busy) {
                            tapped = this
                            joinStore(store)
                        }
                    }
                },
            )
        }
    }

    private fun joinStore(store: WaiterStore) {
        // Reuses the list's error view, or appends a new one under the current screen when none
        // was recorded.
        val err = lastErr ?: errorView().also { root.addView(it) }
        // Sends the join request with the device name. The returned request id is what the waiting
        // screen polls.
        callApi(
            call = { waiterClient.join(cloudBase(), ticket, store.storeId, deviceName()) },
            err = err,
            failText = Companion::waiterJoinMessage,
        ) { requestId -> showWaiting(store, requestId) }
    }

    // ─── Screen: waiting on the till ─────────────────────────────────────────────────────

    private fun showWaiting(store: WaiterStore, requestId: String) {
        reset()
        title(tri("รอเจ้าของร้านอนุมัติที่เครื่องแคชเชียร์", "Waiting for the owner to approve on the till", "等待老板在收银机上批准"))
        root.addView(text(store.storeName))
        // Poll problems are shown here.
        val note = errorView().apply { setTextColor(Color.DKGRAY) }
        root.addView(note)
        // Elapsed-wait ticker.
        val elapsedTxt = text("").apply { contentDescription = "join-elapsed" }
        // Shown only past WAIT_HINT_MILLIS.
        val tillOffHint = text(
            tri(
                "เครื่องแคชเชียร์อาจปิดอยู่หรือไม่ได้ออนไลน์ ลองสแกน QR บนเครื่องแคชเชียร์แทน",
                "The till may be off or offline. You can scan the QR on the till instead.",
                "收银机可能没开或没联网，可改用扫码。",
            ),
        ).apply {
            visibility = View.GONE
            setTextColor(Color.RED)
            contentDescription = "join-hint"
        }
        // Hidden until WAIT_HINT_MILLIS has passed. It stops both timers before handing control
        // back through onBack.
        val toScan = button(
            tri("ใช้การสแกน QR แทน", "Scan the till QR instead", "改用扫码"),
            "join-scan-instead",
        ) {
            stopPolling()
            stopElapsed()
            onBack()
        }.apply { visibility = View.GONE }
        root.addView(elapsedTxt)
        root.addView(tillOffHint)
        root.addView(toScan)
        // A monotonic clock, so changes to the wall clock do not affect the elapsed time.
        val startedAt = SystemClock.elapsedRealtime()
        val tick = object : Runnable {
            override fun run() {
                // Stops once the wait ends, because stopPolling() sets pollRunnable to null. The
                // first tick is posted rather than run, so it runs after pollRunnable is assigned
                // below.
                if (disposed || pollRunnable == null) return
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                // Whole seconds. For example, 75000 ms gives sec 75, shown as 1:15.
                val sec = (elapsed / 1000).toInt()
                elapsedTxt.text = tri(
                    "รอมา %d:%02d",
                    "Waiting %d:%02d",
                    "已等待 %d:%02d",
                ).format(sec / 60, sec % 60)
                // From 60000 ms on, the hint and the scan button are shown, and they stay visible
                // for the rest of the wait.
                if (elapsed >= WAIT_HINT_MILLIS) {
                    tillOffHint.visibility = View.VISIBLE
                    toScan.visibility = View.VISIBLE
                }
                // Reposts every second until stopElapsed() removes it.
                handler.postDelayed(this, 1000)
            }
        }
        elapsedRunnable = tick
        handler.post(tick)
        root.addView(
            link(tri("ยกเลิก", "Cancel", "取消"), "cancel-join") {
                stopPolling()
                stopElapsed()
                loadWaiterStores()
            },
        )
        // Each run checks the status on a worker thread and handles the answer on the UI thread.
        // Only Pending and non-final failures post the next run, so at most one poll is queued,
        // POLL_MILLIS after the previous answer.
        val poll = object : Runnable {
            override fun run() {
                if (disposed) return
                Thread {
                    // Runs on the worker thread; cloudBase() and the ticket are read again at each
                    // poll.
                    val status = waiterClient.status(cloudBase(), ticket, requestId)
                    activity.runOnUiThread {
                        // The Activity may have finished during the request. Then the answer is
                        // dropped and no further poll is posted.
                        if (disposed || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        // Discarded after cancel/dispose or a newer poll.
                        if (pollRunnable !== this) return@runOnUiThread
                        when (status) {
                            is PhoneOutcome.Ok -> when (val joinStatus = status.value) {
                                WaiterJoinStatus.Pending -> {
                                    // A pending answer clears an earlier poll error.
                                    note.text = ""
                                    // The next poll runs 3 seconds after this answer, not after
                                    // the previous post.
                                    handler.postDelayed(this, POLL_MILLIS)
                                }
                                is WaiterJoinStatus.Approved -> {
                                    stopPolling()
                                    stopElapsed()
                                    // Hands the approval to the host; the wizard shows nothing
                                    // further itself.
                                    onWaiterApproved(joinStatus)
                                }
                                // Rejected and Expired both end the wait with a message and a
                                // retry button.
                                WaiterJoinStatus.Rejected -> {
                                    stopPolling()
                                    stopElapsed()
                                    showJoinEnded(
                                        tri(
                                            "เจ้าของร้านปฏิเสธคำขอ",
                                            "The owner declined the request",
                                            "老板拒绝了申请",
                                        ),
                                    )
                                }
                                WaiterJoinStatus.Expired -> {
                                    stopPolling()
                                    stopElapsed()
                                    showJoinEnded(
                                        tri(
                                            "คำขอหมดอายุ ลองส่งใหม่",
                                            "The request expired. Try again.",
                                            "申请已过期，请重新申请",
                                        ),
                                    )
                                }
                            }
                            // Failures keep polling, except a spent ticket or a refused number.
                            is PhoneOutcome.Fail -> if (
                                status.error == TillError.InvalidCode ||
                                status.error == TillError.NotAllowed
                            ) {
                                // InvalidCode means the ticket no longer works, and NotAllowed
                                // means the number is refused. Polling again cannot change either,
                                // so the wait ends.
                                stopPolling()
                                stopElapsed()
                                showJoinEnded(waiterJoinMessage(status.error) ?: message(status.error))
                            } else {
                                // Other failures, such as a lost network, are shown in the note,
                                // and polling continues.
                                note.setTextColor(Color.RED)
                                note.text = waiterJoinMessage(status.error) ?: message(status.error)
                                handler.postDelayed(this, POLL_MILLIS)
                            }
                        }
                    }
                }.start()
            }
        }
        // Assigned before the first post, so the elapsed ticker and the identity check both see
        // it.
        pollRunnable = poll
        // First poll after one interval.
        handler.postDelayed(poll, POLL_MILLIS)
    }

    /** The wait is over; the retry button starts over from the store list. */
    private fun showJoinEnded(msg: String) {
        reset()
        root.addView(
            text(msg).apply {
                textSize = 20f
                setPadding(0, dp(24), 0, dp(24))
            },
        )
        // Retry fetches the stores again with the same ticket. If the ticket has lapsed, that call
        // fails with the join wording for InvalidCode.
        root.addView(
            button(tri("ลองอีกครั้ง", "Try again", "重试"), "retry-join") { loadWaiterStores() },
        )
    }

    // Calling it twice is harmless: the second call finds null and does nothing.
    private fun stopElapsed() {
        elapsedRunnable?.let { handler.removeCallbacks(it) }
        elapsedRunnable = null
    }

    // Stops the poll and the elapsed ticker. A status request already in flight still finishes,
    // but the identity check drops its answer.
    private fun stopPolling() {
        stopElapsed()
        pollRunnable?.let { handler.removeCallbacks(it) }
        pollRunnable = null
    }

    // Store picker for bind or the PIN reset; the caller supplies the action for each tap.
    private fun showStoreList(stores: List<TillStore>, pick: (TillStore) -> Unit) {
        reset()
        title(tri("เลือกร้าน", "Choose your store", "选择店铺"))
        val err = errorView()
        lastErr = err
        root.addView(err)
        for (store in stores) {
            root.addView(
                Button(activity).apply {
                    // Adds the brand as a second line only when it is set and differs from the
                    // store name.
                    text = if (store.brandName.isNotBlank() && store.brandName != store.storeName)
                        "${store.storeName}\n${store.brandName}"
                    else store.storeName
                    textSize = 20f
                    isAllCaps = false
                    minimumHeight = dp(64)
                    contentDescription = "store-${store.storeId}"
                    layoutParams = margins(8)
                    setOnClickListener {
                        if (!busy) {
                            // Recorded as tapped so that a call started by pick gives this button
                            // the busy ellipsis.
                            tapped = this
                            pick(store)
                        }
                    }
                },
            )
        }
    }

    private fun bind(store: TillStore) {
        val err = lastErr ?: errorView().also { root.addView(it) }
        err.text = tri("กำลังเชื่อมต่อ…", "Connecting…", "正在连接…")
        // Binds this device to the store using deviceCode(). The ActivationResult goes straight to
        // onActivated, and the wizard shows nothing more.
        callApi(
            call = { client.bind(cloudBase(), ticket, store.storeId, deviceCode()) },
            err = err,
        ) { result -> onActivated(result) }
    }

    // ─── Screen: sign up ──────────────────────────────────────────────────────────────────
    private fun showSignup() {
        reset()
        title(tri("เปิดร้านใหม่", "Open new store", "开新店"))
        // Store name field of at most 60 characters; the keyboard capitalizes words.
        val storeName = edit(tri("ชื่อร้าน", "Store name", "店名"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 60, "store-name")
        root.addView(storeName)
        val pin1 = pinEdit(tri("ตั้ง PIN แคชเชียร์ 4 หลัก", "Set cashier PIN (4 digits)", "设置收银 PIN（4 位数字）"), "cashier-pin")
        val pin2 = pinEdit(tri("ยืนยันรหัส PIN", "Confirm PIN", "再输一次密码"), "cashier-pin-confirm")
        root.addView(pin1)
        root.addView(pin2)
        val err = errorView()
        root.addView(err)
        root.addView(button(tri("เริ่มใช้งาน", "Start", "开始使用"), "signup") {
            if (busy) return@button
            val pin = pin1.text.toString()
            // Checks in order and shows only the first problem: a blank name, then a PIN that
            // CashierPin.isValid rejects, then a confirmation that does not match.
            when {
                storeName.text.isBlank() -> err.text = tri("กรอกชื่อร้าน", "Enter the store name", "请填店名")
                !CashierPin.isValid(pin) -> err.text = tri("PIN ต้องเป็นตัวเลข 4 หลัก", "PIN must be 4 digits", "PIN 要 4 位数字")
                pin != pin2.text.toString() -> err.text = tri("PIN สองครั้งไม่ตรงกัน", "The two PINs differ", "两次密码不一样")
                else -> {
                    err.text = ""
                    // Creates the store and binds this device in one call. Only the first PIN
                    // field is sent, once it has matched the second.
                    callApi(
                        call = { client.signup(cloudBase(), ticket, storeName.text.toString(), pin, deviceCode()) },
                        err = err,
                    ) { result -> onActivated(result) }
                }
            }
        })
    }

    // ─── Screen: new PIN ──────────────────────────────────────────────────────────────────
    private fun showNewPin() {
        reset()
        title(
            if (firstSetup) tri("ตั้ง PIN", "Set PIN", "设置 PIN")
            else tri("ตั้ง PIN ใหม่", "Set a new PIN", "设置新 PIN"),
        )
        val pin1 = pinEdit(tri("PIN ใหม่ 4 หลัก", "New PIN (4 digits)", "新 PIN（4 位数字）"), "new-pin")
        val pin2 = pinEdit(tri("ยืนยันรหัส PIN", "Confirm PIN", "再输一次密码"), "new-pin-confirm")
        root.addView(pin1)
        root.addView(pin2)
        val err = errorView()
        root.addView(err)
        root.addView(button(tri("บันทึก", "Save", "保存"), "save-pin") {
            if (busy) return@button
            val pin = pin1.text.toString()
            when {
                !CashierPin.isValid(pin) -> err.text = tri("PIN ต้องเป็นตัวเลข 4 หลัก", "PIN must be 4 digits", "PIN 要 4 位数字")
                pin != pin2.text.toString() -> err.text = tri("PIN สองครั้งไม่ตรงกัน", "The two PINs differ", "两次密码不一样")
                else -> {
                    err.text = ""
                    // storeForPin is set by routeAfterVerify before this screen opens. If it is
                    // null, the click ends here with the error text already cleared.
                    val storeId = storeForPin ?: return@button
                    // employeeId may be null on the SMS path and is passed as it is.
                    callApi(
                        call = { client.resetPin(cloudBase(), ticket, storeId, pin, employeeId) },
                        err = err,
                    ) { result ->
                        showMessage(tri("เปลี่ยนรหัส PIN แล้ว มีผลภายใน 1 นาที", "PIN changed, it applies within a minute", "收银密码已修改，一分钟内生效"))
                        // The confirmation text has already replaced the screen when onPinChanged
                        // receives the result.
                        onPinChanged(result)
                    }
                }
            }
        })
    }

    // ─── Messages ─────────────────────────────────────────────────────────────────────────
    private fun showMessage(msg: String) {
        // Replaces the whole screen with one text and no buttons. Callers add a button afterwards
        // when there is a way on.
        reset()
        root.addView(
            text(msg).apply {
                textSize = 20f
                setPadding(0, dp(24), 0, dp(24))
            },
        )
    }

    // Shared request runner. On the UI thread it sets busy, puts a waiting text in err and
    // disables buttons; the call then runs on a new thread, and its outcome comes back through
    // runOnUiThread. busy and the buttons are restored before the disposed check, so they are
    // restored even when the result is dropped.
    private fun <T> callApi(
        call: () -> PhoneOutcome<T>,
        err: TextView,
        onFail: () -> Unit = {},
        // Per-site wording; null falls back to the shared messages.
        failText: (TillError) -> String? = { null },
        onOk: (T) -> Unit,
    ) {
        busy = true
        err.setTextColor(Color.DKGRAY)
        err.text = tri("กรุณารอสักครู่…", "Please wait…", "请稍候…")
        setButtonsBusy(true)
        Thread {
            val outcome = call()
            activity.runOnUiThread {
                busy = false
                setButtonsBusy(false)
                // The call may finish after the Activity is gone; drop the result then.
                if (disposed || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                when (outcome) {
                    is PhoneOutcome.Ok -> {
                        err.text = ""
                        onOk(outcome.value)
                    }
                    is PhoneOutcome.Fail -> {
                        err.setTextColor(Color.RED)
                        // The failure text comes from the site's failText first, then the account
                        // wording for InvalidCode, then message(). Example: InvalidCode on the
                        // account screen with no failText gives the wrong-account text; the same
                        // error on the code screen gives the wrong-or-expired-code text.
                        err.text = failText(outcome.error)
                            ?: if (
                                accountScreen &&
                                outcome.error == TillError.InvalidCode
                            ) {
                                tri(
                                    "บัญชีหรือรหัสผ่านไม่ถูกต้อง (หรือไม่ใช่ผู้จัดการ)",
                                    "Wrong account or password (or not a manager)",
                                    "账号或密码不对（或不是店长账号）",
                                )
                            } else {
                                message(outcome.error)
                            }
                        // Runs after the error is shown. For example, submitCode clears the code
                        // field here, and the watcher then finds the code incomplete and does not
                        // submit.
                        onFail()
                    }
                }
            }
        }.start()
    }

    // Only direct children of root are changed, and only Buttons. Links are TextViews, so they
    // stay clickable, and inputs stay editable. A button tagged RESEND_LOCKED stays disabled even
    // when busy ends.
    private fun setButtonsBusy(busy: Boolean) {
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child is Button) child.isEnabled = !busy && child.tag != RESEND_LOCKED
        }
        // The tapped button's label gets a trailing ellipsis while a call is in flight.
        val tappedButton = tapped ?: return
        if (busy) {
            // Saved before the ellipsis is added, so the end of the call restores the exact label.
            tappedText = tappedButton.text
            tappedButton.text = "${tappedButton.text} …"
        } else {
            tappedText?.let { tappedButton.text = it }
            tappedText = null
            // Cleared after each call, so the next call marks only a newly tapped button.
            tapped = null
        }
    }

    // ─── View helpers ─────────────────────────────────────────────────────────────────────
    private fun reset() {
        // Every screen starts here. It forgets the tapped button, cancels the resend countdown,
        // the poll and the elapsed ticker, removes all views and forgets the list error view, so
        // no timer of the old screen keeps writing to removed views.
        tapped = null
        tappedText = null
        resendRunnable?.let { handler.removeCallbacks(it) }
        stopPolling()
        root.removeAllViews()
        lastErr = null
    }

    // Large heading with extra space below it.
    private fun title(s: String) {
        root.addView(
            TextView(activity).apply {
                text = s
                textSize = 24f
                setPadding(0, dp(8), 0, dp(16))
            },
        )
    }

    // Plain body text with a small gap below.
    private fun text(s: String): TextView =
        TextView(activity).apply {
            text = s
            textSize = 16f
            setPadding(0, 0, 0, dp(8))
        }

    // Red by default. callApi switches it to dark gray while waiting and back to red on failure.
    // All error views share the same content description.
    private fun errorView(): TextView =
        TextView(activity).apply {
            textSize = 16f
            setTextColor(Color.RED)
            setPadding(0, dp(8), 0, dp(8))
            contentDescription = "onboarding-error"
        }

    // Common input field. LengthFilter caps the text at maxLen characters, and margins(8) makes it
    // fill the width.
    private fun edit(hint: String, inputType: Int, maxLen: Int, contentDesc: String): EditText =
        EditText(activity).apply {
            this.hint = hint
            this.inputType = inputType
            filters = arrayOf(InputFilter.LengthFilter(maxLen))
            textSize = 22f
            minimumHeight = dp(56)
            contentDescription = contentDesc
            layoutParams = margins(8)
        }

    // Centered, masked numeric input capped at four characters.
    private fun pinEdit(hint: String, contentDesc: String): EditText =
        edit(hint, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4, contentDesc).apply {
            gravity = Gravity.CENTER
            textSize = 28f
        }

    // Records itself in tapped before running onClick, so a callApi started from the click gives
    // this button the busy ellipsis.
    private fun button(label: String, contentDesc: String, onClick: () -> Unit): Button =
        Button(activity).apply {
            text = label
            textSize = 20f
            isAllCaps = false
            minimumHeight = dp(64)
            this.contentDescription = contentDesc
            layoutParams = margins(12)
            setOnClickListener {
                tapped = this
                onClick()
            }
        }

    // A clickable TextView; setButtonsBusy skips it because it is not a Button.
    private fun link(label: String, contentDesc: String, onClick: () -> Unit): TextView =
        TextView(activity).apply {
            text = label
            textSize = 15f
            // The Long literal is turned by toInt() into the ARGB Int that setTextColor takes.
            setTextColor(0xFF1565C0.toInt())
            gravity = Gravity.CENTER
            minimumHeight = dp(48)
            setPadding(0, dp(12), 0, dp(12))
            this.contentDescription = contentDesc
            setOnClickListener { onClick() }
        }

    // Full width and wrapped height, with the top margin converted from dp.
    private fun margins(topDp: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(topDp) }

    // Converts dp to pixels using the screen density and truncates the result. For example,
    // density 2.625 gives dp(56) = 147 and dp(8) = 21.
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()

}

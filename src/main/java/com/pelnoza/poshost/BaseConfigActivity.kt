package com.pelnoza.poshost

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.integration.android.IntentIntegrator
import com.pelnoza.poshost.PhoneOnboardingView.Companion.tri
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Shared terminal setup activity; subclasses provide the terminal app profile.
 */
abstract class BaseConfigActivity : Activity() {
    /**
     * Created at the start of onCreate; activatedBefore, the field defaults and every save read
     * it, so no member may touch it earlier.
     */
    private lateinit var store: ConfigStore
    private lateinit var hostEdit: EditText
    private lateinit var noteEdit: EditText
    private lateinit var hostLabel: TextView
    private lateinit var noteLabel: TextView
    private lateinit var findStatus: TextView

    /** Shows [msg] in the discovery status line when it is on screen, otherwise as a toast. */
    private fun showInline(msg: String) {
        // The status line is only added to the layout for non-till profiles outside the waiter
        // join flow, so this condition matches where it is visible; in every other case the
        // message goes to a toast instead.
        if (::findStatus.isInitialized &&
            !terminalAppProfile.runsLocalCore &&
            flowExtra != FLOW_WAITER_JOIN) {
            findStatus.text = UiLanguage.localize(msg)
            // Red text marks a failure, and the spinner is hidden because the search or probe that
            // showed it has ended.
            findStatus.setTextColor(0xFFC62828.toInt())
            findSpinner.visibility = View.GONE
        } else toast(msg)
    }

    private lateinit var portLabel: TextView
    private lateinit var lanPortEdit: EditText
    private lateinit var cloudLabel: TextView
    private lateinit var cloudEdit: EditText
    private lateinit var licenseLabel: TextView
    private lateinit var licenseEdit: EditText
    private lateinit var saveButton: Button
    private lateinit var advancedToggle: TextView
    private lateinit var activationEdit: EditText
    private lateinit var activationLabel: TextView
    private lateinit var activationHelp: TextView
    private lateinit var findSpinner: ProgressBar
    private lateinit var findList: LinearLayout
    private lateinit var retryButton: Button
    /** In-flight guard: the redeem/pair/probe round runs off the main thread,
     *  so a second tap must not start a parallel exchange. */
    private var pairingInProgress = false

    /** Advanced shown only after 7 taps on the title (vendor troubleshooting). */
    private var titleTaps = 0
    /**
     * Uptime in milliseconds of the previous title tap; a gap of more than 2000 ms starts the
     * count again at one.
     */
    private var lastTitleTapAt = 0L
    /**
     * Set only by onTitleTapped and never cleared; it reveals the port, note and advanced fields,
     * and makes onSave reject a bad port instead of quietly clearing it.
     */
    private var opsMode = false
    private var advancedShown = false
    /**
     * True once the port came from discovery, a scanned QR or a successful health probe; onSave
     * then saves that port instead of probing again.
     */
    private var portProbed = false
    /**
     * Bumped by each startDiscovery; a background search compares its own copy with this value so
     * only the newest search updates the screen.
     */
    private var discoveryGeneration = 0

    /** Phone-first onboarding state. */
    private var phoneView: PhoneOnboardingView? = null
    /**
     * Link back to the phone flow; it is visible only while activation code entry replaces the
     * phone view.
     */
    private var codeEntryLink: TextView? = null
    /**
     * Fixed in onCreate; it hides saveButton by default and is the only case in which
     * showCodeEntry does anything.
     */
    private var phoneFlowActive = false
    /**
     * The waiter sign-in button and its label without the trailing " …", kept so
     * restoreSignInPhoneButton can undo the busy state when the child screen returns.
     */
    private var signInPhoneButton: Button? = null
    private var signInPhoneLabel = ""

    /** True once a license token is stored. */
    private val activatedBefore: Boolean
        get() = store.licenseToken() != null

    /**
     * Read again from the launching intent on each access; null means the plain setup path with no
     * special flow.
     */
    private val flowExtra: String?
        get() = intent?.getStringExtra(EXTRA_FLOW)

    /**
     * FLOW_WAITER_JOIN is honoured only for non-till profiles; this activity starts another copy
     * of itself with that extra from the waiter sign-in button.
     */
    private val waiterJoinFlow: Boolean
        get() = !terminalAppProfile.runsLocalCore && flowExtra == FLOW_WAITER_JOIN

    /**
     * Read throughout onCreate before any view exists, so a subclass must supply it without
     * relying on views or on store.
     */
    protected abstract val terminalAppProfile: TerminalAppProfile

    /**
     * The order matters: UiLanguage.load runs before any localize call, and store is created
     * before activatedBefore or any field default reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiLanguage.load(this)
        store = ConfigStore(this)

        // Cancellation with EXTRA_JOIN_CANCELLED is the default result of a waiter join, so
        // leaving the screen by the system back button still tells the caller; finishWaiterJoin
        // replaces it with RESULT_OK on approval.
        if (waiterJoinFlow) {
            setResult(
                Activity.RESULT_CANCELED,
                Intent().putExtra(EXTRA_JOIN_CANCELLED, true),
            )
        }

        val scroll = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(32), dp(24), dp(32))
        }
        scroll.addView(root, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val isCashier = terminalAppProfile.runsLocalCore
        root.addView(TextView(this).apply {
            text = when (terminalAppProfile) {
                TerminalAppProfile.CASHIER -> "DAMO V6 · 设置收银机"
                TerminalAppProfile.CASHIER_TERMINAL -> "DAMO V6 · 连接主收银机"
                TerminalAppProfile.WAITER -> "DAMO V6 · " +
                    PhoneOnboardingView.tri("เชื่อมต่อเครื่องแคชเชียร์", "Connect to the till", "连接收银机")
            }
            textSize = 22f
            setPadding(0, 0, 0, dp(8))
            // Only the till profile listens for title taps, so only tills can reach ops mode.
            if (isCashier) setOnClickListener { onTitleTapped() }   // vendor troubleshooting only
        })
        root.addView(TextView(this).apply {
            // The first matching branch wins: an activated till launched with FLOW_SWITCH_STORE
            // gets the switch-store text, not the already-activated text, because the flow checks
            // come before activatedBefore.
            text = when {
                waiterJoinFlow ->
                    UiLanguage.localize(
                        "ใช้เบอร์มือถือ รับรหัส SMS แล้วให้เจ้าของร้านอนุมัติ\n" +
                        "Sign in with your phone number; the owner approves on the till.\n" +
                        "用手机号登录，由老板在收银机上批准。",
                    )
                isCashier && flowExtra == FLOW_SWITCH_STORE ->
                    UiLanguage.localize(
                        "เปลี่ยนร้าน / Switch store / 切换店铺",
                    )
                isCashier && flowExtra == FLOW_FORGOT_PIN ->
                    UiLanguage.localize(
                        "ลืมรหัส PIN / Forgot PIN / 忘记收银密码",
                    )
                isCashier && !activatedBefore ->
                    UiLanguage.localize(
                        "ใช้เบอร์มือถือ รับรหัส SMS แล้วเริ่มขายได้เลย\n" +
                        "Use your phone number, get an SMS code, start selling.\n" +
                        "用手机号收验证码，马上开始收银。",
                    )
                isCashier && activatedBefore ->
                    UiLanguage.localize(
                        "这台收银机已经激活，不用再输。\n" +
                        "เครื่องนี้เปิดใช้งานแล้ว ไม่ต้องกรอกอีก · Already activated.",
                    )
                else ->
                    tri(
                        "ตรวจสอบว่าเครื่องแคชเชียร์เปิดอยู่ และมือถือเชื่อม Wi-Fi เดียวกัน",
                        "Make sure the till is on and this phone is on the same Wi-Fi.",
                        "请确认收银机已开机，且这台手机和收银机连的是同一个 Wi-Fi。",
                    )
            }
            textSize = 14f
            setPadding(0, 0, 0, dp(24))
        })

        hostLabel = label(
            tri("ที่อยู่เครื่องแคชเชียร์", "Till address", "收银机地址"))
        // This field is added to the screen later, inside manualGroup, and only for non-till
        // profiles; tills keep it off screen but onSave still reads it.
        hostEdit = field(
            "如 192.168.1.100",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            store.host().orEmpty(),
        ).apply {
            contentDescription = "store-host"
            // Adds IME_FLAG_FORCE_ASCII to the existing options so the keyboard is asked for ASCII
            // input, which suits an IP address.
            imeOptions = imeOptions or EditorInfo.IME_FLAG_FORCE_ASCII
        }
        portLabel = label("连接端口（默认 9275）")
        // Blank on an unconfigured device, so a first save sees no port and probes for one;
        // otherwise the saved port is shown.
        lanPortEdit = field(
            "9275",
            InputType.TYPE_CLASS_NUMBER,
            if (store.isConfigured()) store.lanPort().toString() else "",
        ).apply {
            contentDescription = "store-port"
        }
        // 默认智能模式：端口藏起，保存时自动探测。7 连击才显示（运维用）。
        portLabel.visibility = View.GONE
        lanPortEdit.visibility = View.GONE
        root.addView(portLabel)
        root.addView(lanPortEdit)

        // Optional pairing link field; the manager must approve the device
        // before employee login.
        if (intent?.getBooleanExtra(EXTRA_SHOW_PAIRING_LINK, false) == true && !isCashier) {
            root.addView(label(UiLanguage.localize("Pair device · จับคู่อุปกรณ์ · 设备配对")))
            root.addView(TextView(this).apply {
                text = UiLanguage.localize(
                    "Paste the manager's pairing link; approval is required before employee login.\n" +
                        "วางลิงก์จับคู่จากผู้จัดการ และรออนุมัติก่อนเข้าสู่ระบบ\n" +
                        "粘贴店长生成的配对链接；批准后再登录员工账号。留空保留原配对。",
                )
            })
            pairingLinkEdit = field("pelnoza://pair/waiter?…",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, "").apply {
                contentDescription = "device-pairing-link"
            }
            root.addView(pairingLinkEdit)
        }
        // True for the waiter join flow, or for a till that is not yet activated or was started
        // with any flow extra. An activated till with no extra gets false and shows the save
        // button instead.
        phoneFlowActive = waiterJoinFlow || (isCashier && (!activatedBefore || flowExtra != null))
        if (phoneFlowActive) {
            // FLOW_SWITCH_STORE has no mode of its own and falls through to ACTIVATE.
            val mode = when {
                waiterJoinFlow -> PhoneOnboardingView.Mode.WAITER_JOIN
                flowExtra == FLOW_FORGOT_PIN -> PhoneOnboardingView.Mode.FORGOT_PIN
                else -> PhoneOnboardingView.Mode.ACTIVATE
            }
            // The lambdas below read fields assigned further down in onCreate, such as cloudEdit,
            // so they depend on being invoked only after onCreate has reached those assignments.
            val phone = PhoneOnboardingView(
                activity = this,
                mode = mode,
                currentStoreId = store.storeId(),
                employeeId = intent?.getLongExtra(EXTRA_EMPLOYEE_ID, 0L)?.takeIf { it > 0L },
                cloudBase = { ConfigStore.normalizeCloudBase(cloudEdit.text.toString())?.takeIf { it.isNotBlank() }
                    ?: "https://v6.cloud.example" },
                deviceCode = { activationDeviceCode() },
                onActivated = {
                    redeemed = it
                    onSave()
                },
                onPinChanged = { reset ->
                    // PIN 已重置：只加一个返回收银的按钮，不写激活、不写配置。
                    phoneView?.root?.let { parent ->
                        parent.addView(Button(this).apply {
                            text = UiLanguage.localize(
                                "กลับไปขาย / Back to till / 返回收银"
                            )
                            textSize = 20f
                            minimumHeight = dp(64)
                            contentDescription = "pin-done-back"
                            setOnClickListener { setResult(Activity.RESULT_CANCELED); finish() }
                        })
                    }
                },
                onUseCode = if (mode == PhoneOnboardingView.Mode.FORGOT_PIN || waiterJoinFlow)
                    null else ({ showCodeEntry(true) }),
                onWaiterApproved = { approved -> finishWaiterJoin(approved) },
                firstSetup = intent?.getBooleanExtra(EXTRA_FIRST_SETUP, false) == true,
                onBack = {
                    setResult(
                        Activity.RESULT_CANCELED,
                        if (waiterJoinFlow) Intent().putExtra(EXTRA_JOIN_CANCELLED, true) else null,
                    )
                    finish()
                },
            )
            phoneView = phone
            root.addView(phone.root)
            // The onboarding view is added to root before its start call, and it is released again
            // in onDestroy.
            phone.start()

            // Link back from activation-code entry to the phone flow.
            root.addView(TextView(this).apply {
                text = UiLanguage.localize(
                    "ใช้เบอร์มือถือ / Use phone number / 用手机号",
                )
                textSize = 15f
                setTextColor(0xFF1565C0.toInt())
                gravity = Gravity.CENTER
                minimumHeight = dp(48)
                setPadding(0, dp(12), 0, dp(12))
                visibility = View.GONE
                // Calls showCodeEntry(false), which brings the phone view back and hides this link
                // along with the code field.
                setOnClickListener { showCodeEntry(false) }
            }.also { codeEntryLink = it })
        }

        // 激活码区。
        activationLabel = TextView(this)
        // The length filter keeps the input to six characters, the length that
        // ActivationCode.isComplete is checked against in onSave.
        activationEdit = field("000000", InputType.TYPE_CLASS_NUMBER, "").apply {
            filters = arrayOf(InputFilter.LengthFilter(6))
            textSize = 28f
            gravity = Gravity.CENTER
            contentDescription = "activation-code"
            addTextChangedListener(object : TextWatcher {
                // replace() inside afterTextChanged triggers afterTextChanged again, so this flag
                // stops the nested call from normalizing a second time.
                private var fixing = false
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (fixing || s == null) return
                    val digits = ActivationCode.normalize(s)
                    // Only when normalize returns something different from the typed text is the
                    // whole content swapped for it; otherwise the text is left alone and the
                    // cursor is not disturbed.
                    if (digits != s.toString()) {
                        fixing = true
                        s.replace(0, s.length, digits)
                        fixing = false
                    }
                    // Called on each edit because an empty or a non-empty code decides between the
                    // "Back to till" and "Start" labels on an activated till.
                    updateSaveButtonText()
                }
            })
        }
        root.addView(activationEdit)

        activationHelp = TextView(this).apply {
            text = UiLanguage.localize(
                "没有激活码？请店长在后台打开「激活收银机」，点「生成激活码」。\n" +
                "ไม่มีรหัส? ให้ผู้จัดการเปิด「เปิดใช้งานเครื่องแคชเชียร์」ในหลังบ้าน แล้วกด「สร้างรหัส」 · " +
                "No code? Ask the manager to open \"Activate till\" in the back office and tap \"Generate code\"."
            )
            textSize = 12f
            setPadding(0, dp(4), 0, dp(12))
        }
        root.addView(activationHelp)

        // Vendor troubleshooting only: manual cloud address and license token.
        advancedToggle = TextView(this).apply {
            text = "高级（排错用）：手动填云地址 / license ▸"
            textSize = 12f
            setPadding(0, dp(8), 0, dp(8))
            // The toggle reads cloudLabel's visibility as the current state and flips all four
            // advanced views together.
            setOnClickListener { setAdvancedVisible(cloudLabel.visibility != View.VISIBLE) }
        }
        root.addView(advancedToggle)

        cloudLabel = label("云服务器地址(店核机连它拉菜单/账号)")
        root.addView(cloudLabel)
        // Read by onSave for tills and by the phone view's cloudBase lambda; it starts with the
        // saved cloud base.
        cloudEdit = field("如 https://v6.cloud.example",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            store.cloudBase().orEmpty())
        root.addView(cloudEdit)
        licenseLabel = label("门店 license token(店级,由管理员提供)")
        root.addView(licenseLabel)
        licenseEdit = field("eyJ... (店级 license JWT)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            store.licenseToken().orEmpty())
        root.addView(licenseEdit)

        // 备注仅进阶模式显示。
        noteLabel = label("店号 / 备注(可选)")
        root.addView(noteLabel)
        noteEdit = field("如 曼谷1号店",
            InputType.TYPE_CLASS_TEXT, store.storeNote().orEmpty())
        root.addView(noteEdit)
        // The note row stays hidden until ops mode, but its saved value is still passed to
        // store.save.
        noteLabel.visibility = View.GONE
        noteEdit.visibility = View.GONE

        // ── 智能扫描：默认直接找本店，找不到才手填 ──
        findSpinner = ProgressBar(this)
        findStatus = TextView(this).apply {
            textSize = 16f
            setPadding(0, dp(8), 0, dp(8))
        }
        findList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // Built for every profile and kept in scanQrButton, but added to the screen only in the
        // non-till branch below.
        val scanPairQrButton = Button(this).apply {
            text = UiLanguage.localize(
                "สแกน QR · Scan QR · 扫码连接",
            )
            textSize = 22f
            minimumHeight = dp(72)
            contentDescription = "scan-pair-qr"
            setOnClickListener { startPairQrScan() }
        }
        scanQrButton = scanPairQrButton

        retryButton = Button(this).apply {
            text = UiLanguage.localize(
                "重新寻找 · ค้นหาอีกครั้ง · Search again",
            )
            contentDescription = "find-till-retry"
            setOnClickListener { startDiscovery() }
        }
        manualToggle = TextView(this).apply {
            text = tri(
                "กรอกเอง (สำหรับฝ่ายสนับสนุน)",
                "Enter manually (support)",
                "手动输入（技术支持用）",
            )
            textSize = 12f
            setTextColor(0xFF888888.toInt())
            setPadding(0, dp(24), 0, dp(8))
            // Tapping the link alternates manualGroup between shown and gone.
            setOnClickListener {
                manualGroup.visibility =
                    if (manualGroup.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        manualGroup = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        manualGroup.addView(hostLabel)
        manualGroup.addView(hostEdit)
        manualGroup.addView(Button(this).apply {
            // This label follows the system locale directly instead of UiLanguage, so it can
            // differ from the rest of the screen.
            text = when (Locale.getDefault().language) {
                "zh" -> "连接"
                "th" -> "เชื่อมต่อ"
                else -> "Connect"
            }
            contentDescription = "connect-store-manual"
            setOnClickListener { onSave() }
        })
        // Only non-till profiles outside the waiter join flow get phone sign-in, discovery and
        // manual entry; tills and the join screen see none of them.
        if (!isCashier && !waiterJoinFlow) {
            root.addView(Button(this).apply {
                text = UiLanguage.localize(
                    "เข้าสู่ระบบด้วยเบอร์โทร · Sign in with phone · 用手机号登录",
                )
                textSize = 22f
                minimumHeight = dp(72)
                setTextColor(Color.WHITE)
                setBackgroundColor(0xFF1565C0.toInt())
                contentDescription = "waiter-sign-in-phone"
                setOnClickListener {
                    // The button is disabled and marked busy with " …" until onActivityResult
                    // brings the child screen's result back.
                    isEnabled = false
                    text = "${text} …"
                    signInPhoneButton = this
                    signInPhoneLabel = text.toString().removeSuffix(" …")
                    // Starts a fresh copy of the same subclass in the waiter join flow;
                    // onActivityResult forwards its RESULT_OK and data to this screen's caller.
                    startActivityForResult(
                        Intent(this@BaseConfigActivity, this@BaseConfigActivity.javaClass)
                            .putExtra(EXTRA_FLOW, FLOW_WAITER_JOIN),
                        REQUEST_WAITER_JOIN,
                    )
                }
            })
            root.addView(scanPairQrButton)
            root.addView(findSpinner)
            root.addView(findStatus)
            root.addView(findList)
            root.addView(retryButton)
            root.addView(manualToggle)
            root.addView(manualGroup)
        }

        saveButton = Button(this).apply {
            contentDescription = "connect-store"
            setPadding(0, dp(12), 0, dp(12))
            (layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )).apply {
                    topMargin = dp(24)
                    layoutParams = this
                }
            setOnClickListener {
                // This case matches the "Back to till" label from updateSaveButtonText: an
                // activated till with an empty code outside ops mode just closes with
                // RESULT_CANCELED and saves nothing.
                if (isCashier && activatedBefore &&
                    ActivationCode.normalize(activationEdit.text).isEmpty() && !opsMode) {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                    return@setOnClickListener
                }
                onSave()
            }
        }
        // Hidden in the phone flow, and for waiters without a pairing link field.
        if (phoneFlowActive || (!isCashier && pairingLinkEdit == null)) saveButton.visibility = View.GONE
        root.addView(saveButton)
        updateSaveButtonText()

        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        setContentView(scroll)
        // Runs after setContentView so every view it toggles exists; it also hides the advanced
        // fields that were built visible.
        applyRoleUi(isSelfHostSelected())
        // Discovery starts at once for the same profiles that received the discovery views above.
        if (!isCashier && !waiterJoinFlow) startDiscovery()
    }

    private lateinit var scanQrButton: Button
    private var manualToggle: TextView? = null
    private lateinit var manualGroup: LinearLayout

    private fun startDiscovery() {
        // Each call takes a new generation number, so a result from an earlier search that arrives
        // late is ignored.
        val generation = ++discoveryGeneration
        findList.removeAllViews()
        retryButton.visibility = View.GONE
        findSpinner.visibility = View.VISIBLE
        findStatus.text = UiLanguage.localize(
            "正在寻找本店收银机…\n" +
                "กำลังค้นหาเครื่องแคชเชียร์ของร้าน… · Looking for the till…",
        )
        // The last saved endpoint is handed to discovery as a hint.
        val cached = store.host()?.let { FoundCore(it, store.lanPort()) }
        Thread {
            // Any exception during discovery is treated as an empty list, which leads to the
            // not-found message with the retry button.
            val found = runCatching {
                StoreCoreDiscovery.discover(applicationContext, cached)
            }.getOrDefault(emptyList())
            runOnUiThread {
                // Only a live screen whose search was not superseded reacts.
                if (isFinishing || isDestroyed || generation != discoveryGeneration) return@runOnUiThread
                showDiscoveryResult(found)
            }
        }.start()
    }

    private fun showDiscoveryResult(found: List<FoundCore>) {
        findSpinner.visibility = View.GONE
        // One till connects and saves right away; several are listed as tappable rows; none shows
        // the checklist and the retry button.
        when {
            found.size == 1 -> {
                findStatus.text = UiLanguage.localize(
                    "已找到收银机 · พบเครื่องแคชเชียร์แล้ว · Till found",
                )
                connectTo(found[0])
            }
            found.size > 1 -> {
                findStatus.text = UiLanguage.localize(
                    "找到多台收银机，请选择本店的 · พบหลายเครื่อง เลือกเครื่องของร้าน · Pick your till",
                )
                found.forEachIndexed { i, core ->
                    findList.addView(LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(8), dp(12), dp(8), dp(12))
                        isClickable = true
                        setBackgroundColor(0x11000000)
                        (layoutParams as? LinearLayout.LayoutParams
                            ?: LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            )).apply { topMargin = dp(8); layoutParams = this }
                        // Rows without a store name are numbered from 1, so the third nameless
                        // till found is shown as number 3.
                        val name = core.storeName ?: "收银机 ${i + 1}"
                        addView(TextView(context).apply {
                            text = name
                            textSize = 18f
                        })
                        addView(TextView(context).apply {
                            text = core.host
                            textSize = 12f
                            setTextColor(0xFF888888.toInt())
                        })
                        setOnClickListener { connectTo(core) }
                    })
                }
            }
            else -> {
                findStatus.text = UiLanguage.localize(
                    "没有找到收银机。请确认：① 收银机已开机并打开了 V6 收银；② 这台手机和收银机连的是同一个 Wi\u2011Fi。\n" +
                        "ไม่พบเครื่องแคชเชียร์ ตรวจสอบ: ① เปิดเครื่องและเปิดแอป V6 แล้ว ② เชื่อม Wi\u2011Fi เดียวกัน · " +
                        "Till not found: make sure it is on with V6 open and on the same Wi\u2011Fi.",
                )
                retryButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fills the hidden host and port fields and sets portProbed, so onSave saves this endpoint
     * without probing again.
     */
    private fun connectTo(core: FoundCore) {
        hostEdit.setText(core.host)
        lanPortEdit.setText(core.port.toString())
        portProbed = true
        onSave()
    }

    /**
     * The role is fixed by the profile; only profiles that run a local core count as self-hosted
     * tills.
     */
    private fun isSelfHostSelected(): Boolean =
        terminalAppProfile.runsLocalCore

    /**
     * Set by the phone flow or by a successful background redemption; while it is non-null, onSave
     * uses its cloud base and license token and saves its store id.
     */
    private var redeemed: ActivationResult? = null

    /**
     * The code field appears only for a till outside the phone flow, and its help text only until
     * the till is activated; the advanced toggle stays hidden until ops mode.
     */
    private fun applyRoleUi(selfHost: Boolean) {
        activationEdit.visibility = if (selfHost && !phoneFlowActive) View.VISIBLE else View.GONE
        activationHelp.visibility =
            if (selfHost && !phoneFlowActive && !activatedBefore) View.VISIBLE else View.GONE
        advancedToggle.visibility = View.GONE
        setAdvancedVisible(false)
    }

    private fun setAdvancedVisible(visible: Boolean) {
        advancedShown = visible
        val v = if (visible) View.VISIBLE else View.GONE
        cloudLabel.visibility = v
        cloudEdit.visibility = v
        licenseLabel.visibility = v
        licenseEdit.visibility = v
    }

    /**
     * Uses ANDROID_ID, or Build.MODEL when that is null or blank, capped at 100 characters, so the
     * result is at most 105 characters including the "till-" prefix.
     */
    private fun activationDeviceCode(): String {
        val android = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf(String::isNotBlank) ?: Build.MODEL
        return "till-${android.take(100)}"
    }

    /**
     * Turns a failed redemption into a message for the user; Success maps to an empty string
     * because callers only show this text on failure.
     */
    private fun activationMessage(outcome: ActivationOutcome): String = when (outcome) {
        ActivationOutcome.InvalidCode -> UiLanguage.localize(
            "激活码无效或已过期，请让店长重新生成 · รหัสไม่ถูกต้องหรือหมดอายุ · Invalid or expired code",
        )
        ActivationOutcome.TooManyAttempts -> UiLanguage.localize(
            "尝试次数过多，请几分钟后再试 · ลองหลายครั้งเกินไป · Too many attempts, wait a few minutes",
        )
        ActivationOutcome.StoreNotReady -> UiLanguage.localize(
            "这家店还没有可用的授权，请联系管理员 · ร้านนี้ยังไม่มีใบอนุญาตที่ใช้งานได้ ติดต่อผู้ดูแล · Store has no live license",
        )
        is ActivationOutcome.Unreachable -> UiLanguage.localize(
            "连不上云服务器，请检查网络后重试 · เชื่อมต่อเซิร์ฟเวอร์ไม่ได้ · Cannot reach the server",
        )
        is ActivationOutcome.Unexpected -> {
            // Only the unexpected outcome logs its HTTP status, which helps support tell it apart
            // from the named cases.
            Log.w("ConfigActivity", "activation failed, http status=${outcome.status}")
            UiLanguage.localize(
                "激活没有成功，请检查网络后再试；还不行请联系技术支持 " +
                    "· เปิดใช้งานไม่สำเร็จ ตรวจสอบเครือข่ายแล้วลองใหม่ ถ้ายังไม่ได้ติดต่อฝ่ายสนับสนุน " +
                    "· Activation did not work. Check the network and retry; if it still fails, contact support",
            )
        }
        is ActivationOutcome.Success -> ""
    }

    /**
     * Null unless the pairing link field was added in onCreate; onSave treats null like an empty
     * link.
     */
    private var pairingLinkEdit: EditText? = null
    /** Pairing link from a scanned QR, handed back to the caller on success. */
    private var scannedPairQr: String? = null

    /** Hidden entry, seven taps on the title — vendor troubleshooting only. */
    private fun onTitleTapped() {
        val now = SystemClock.uptimeMillis()
        titleTaps = if (now - lastTitleTapAt > 2_000L) 1 else titleTaps + 1
        lastTitleTapAt = now
        if (titleTaps >= 7 && !opsMode) {
            opsMode = true
            portLabel.visibility = View.VISIBLE
            lanPortEdit.visibility = View.VISIBLE
            noteLabel.visibility = View.VISIBLE
            noteEdit.visibility = View.VISIBLE
            advancedToggle.visibility = View.VISIBLE
            // In the phone flow the save button is hidden, so ops mode brings it back to allow a
            // manual save.
            if (phoneFlowActive) saveButton.visibility = View.VISIBLE
            updateSaveButtonText()
        }
    }

    /**
     * Re-entrant on purpose: each background step calls it again after storing its result, and the
     * in-flight guard makes taps that arrive during that step do nothing.
     */
    private fun onSave() {
        if (pairingInProgress) return
        val cashier = isSelfHostSelected()
        val pairingLinkText = pairingLinkEdit?.text?.toString()?.trim().orEmpty()
        // A blank link means no pairing; a non-blank link that cannot be parsed stops the save
        // with a toast.
        val pairing = if (pairingLinkText.isBlank()) null else parseWaiterPairingLink(pairingLinkText)
        if (pairingLinkText.isNotBlank() && pairing == null) {
            toast("Invalid pairing link · ลิงก์จับคู่ไม่ถูกต้อง · 配对链接无效")
            return
        }
        // A valid pairing link overrides whatever host and port the fields held.
        if (pairing != null) {
            hostEdit.setText(pairing.host)
            lanPortEdit.setText(pairing.port.toString())
        }
        // The profile string is saved together with the endpoint and chosen only by the subclass
        // profile.
        val profile = when (terminalAppProfile) {
            TerminalAppProfile.CASHIER -> "pos"
            TerminalAppProfile.CASHIER_TERMINAL -> "cashier-terminal"
            TerminalAppProfile.WAITER -> "waiter"
        }
        // Only non-till profiles must have a valid host; a till may save with an empty host.
        val host = ConfigStore.normalizeHostInput(hostEdit.text.toString())
        if (!cashier && !ConfigStore.isValidHost(host)) {
            toast("地址格式不对，只填数字和点，例如 192.168.1.100")
            return
        }
        // ui_port 不由用户输入，沿用已存值。
        val uiPort = store.uiPort()
        val lanPortInput = lanPortEdit.text.toString().trim()
        val lanPort = lanPortInput.toIntOrNull()
        // "70000" or "abc" fails here. In ops mode the user is told and the save stops; otherwise
        // the field is cleared, and for a non-till without a known port the blank field leads into
        // the probe below.
        if (lanPortInput.isNotBlank() && (lanPort == null || lanPort !in 1..65535)) {
            if (opsMode) {
                toast("连接端口请输入 1 至 65535 之间的数字")
            } else {
                // 非运维模式：端口非法视同没填，清空走自动探测。
                lanPortEdit.setText("")
            }
            if (opsMode) return
        }
        // A blank note is saved as null.
        val storeName = noteEdit.text.toString().trim().takeIf { it.isNotBlank() }

        // Only the till (local core) profile saves a cloud base and license token.
        var cloudBase: String? = null
        var licenseToken: String? = null
        if (cashier) {
            cloudBase = ConfigStore.normalizeCloudBase(cloudEdit.text.toString())
            // A blank cloud base is allowed; only a non-blank value must pass the format check.
            if (!cloudBase.isNullOrBlank() && !ConfigStore.isValidCloudBase(cloudBase)) {
                toast("云服务器地址格式不对（运维模式）")
                return
            }
        }
        if (cashier) licenseToken = licenseEdit.text.toString().trim().takeIf { it.isNotBlank() }
        // 激活码在线兑换要走网络——放到后台线程。
        if (cashier) {
            val code = ActivationCode.normalize(activationEdit.text)
            val done = redeemed
            if (done != null) {
                cloudBase = done.cloudBaseUrl
                licenseToken = done.licenseToken
            } else if (code.isNotEmpty()) {
                if (!ActivationCode.isComplete(code)) {
                    toast("请输入完整的 6 位激活码 · กรอกรหัส 6 หลัก · Enter all 6 digits")
                    return
                }
                // Redemption runs off the main thread; a success stores redeemed and calls onSave
                // again, which then takes the first branch above.
                pairingInProgress = true
                // An empty cloud field falls back to the built-in base address for redemption.
                val base = cloudBase ?: "https://v6.cloud.example"
                val device = activationDeviceCode()
                Thread {
                    val outcome = ActivationClient().redeem(base, code, device)
                    runOnUiThread {
                        pairingInProgress = false
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        if (outcome is ActivationOutcome.Success) {
                            redeemed = outcome.result
                            onSave()     // 带着兑换结果再走一遍
                        } else {
                            toast(activationMessage(outcome))
                        }
                    }
                }.start()
                return
            }
        }

        // 端口留空且未探测时：后台依次试已存端口和默认端口，/lan/health
        // 应答含 pelnoza-pos 才连；都不通 → 原地提示并终止，不写配置。
        if (!terminalAppProfile.runsLocalCore && lanPortEdit.text.isBlank() && pairing == null && !portProbed) {
            pairingInProgress = true                 // 复用互斥：探测期禁重入
            val candidates = listOf(store.lanPort(), ConfigStore.DEFAULT_LAN_PORT, 9191).distinct()
            Thread {
                val found = candidates.firstOrNull { lanHealthOk(host, it) }
                runOnUiThread {
                    pairingInProgress = false
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    if (found != null) {
                        lanPortEdit.setText(found.toString())
                        portProbed = true
                        onSave()             // 探中了再走一遍
                    } else {
                        showInline(
                            "连不上收银机：请确认和收银机连的是同一个 Wi-Fi，" +
                            "并且收银机已开机 · ติดต่อเครื่องแคชเชียร์ไม่ได้ · Cannot reach the till",
                        )
                    }
                }
            }.start()
            return
        }

        // The save goes ahead only after the redemption, probe and validation steps have passed;
        // on failure the screen stays open for a retry.
        if (!store.save(host, uiPort, lanPort, storeName, cashier, cloudBase, licenseToken, profile)) {
            toast("保存失败（没有写入成功），请重试 · บันทึกไม่สำเร็จ · Save failed, try again")
            return
        }
        // The store id from a redemption is saved only after the main save succeeded.
        redeemed?.let { store.setStoreId(it.storeId) }
        if (pairing != null) {
            pairingInProgress = true
            // The link field is cleared before the network round, so a retry after a failure needs
            // the link pasted again.
            pairingLinkEdit?.text?.clear()
            Thread {
                try {
                    // The device id falls back to the model name when ANDROID_ID is null or blank,
                    // like activationDeviceCode but without the prefix or length cap.
                    val deviceId = Settings.Secure.getString(
                        contentResolver, Settings.Secure.ANDROID_ID,
                    )?.takeIf(String::isNotBlank) ?: Build.MODEL
                    val credentialStore = DevicePairingCredentialStore(this)
                    // The device talks to the till over plain HTTP at the host and port from the
                    // link.
                    val baseUrl = "http://${pairing.host}:${pairing.port}"
                    val client = PairedDeviceAuthClient(
                        baseUrl,
                        terminalAppProfile.damoRole,
                        deviceId,
                        credentialStore::getOrCreate,
                    )
                    val credential = credentialStore.getOrCreate(pairing.host, pairing.port, client.peerId)
                    val outcome = client.register(
                        pairing,
                        credential,
                        Build.MODEL,
                        currentLanIpv4().orEmpty(),
                    )
                    runOnUiThread {
                        pairingInProgress = false
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        toast(
                            if (outcome == "pending_approval")
                                "Waiting for manager approval · รอผู้จัดการอนุมัติ · 待经理审核，批准后再登录"
                            else
                                "Device approved; employee login required · อนุมัติแล้ว กรุณาเข้าสู่ระบบ · 已批准，请登录员工账号",
                        )
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                } catch (error: Throwable) {
                    runOnUiThread {
                        pairingInProgress = false
                        if (!isFinishing && !isDestroyed) {
                            showInline(
                                "Pairing not confirmed; retry with a fresh link " +
                                    "· จับคู่ไม่สำเร็จ โปรดลองลิงก์ใหม่ · 配对未确认，请重新获取链接重试",
                            )
                        }
                    }
                }
            }.start()
            return
        }
        // The message depends on the path taken: a till activated by redemption, a till saved
        // without one, or a client connected to a till.
        toast(
            if (cashier && redeemed != null)
                UiLanguage.localize(
                    "已激活，正在下载菜单和员工，请保持联网 " +
                        "· เปิดใช้งานแล้ว กำลังโหลดเมนูและพนักงาน " +
                        "· Activated, downloading menu and staff",
                )
            else if (cashier) UiLanguage.localize(
                "已保存 · บันทึกแล้ว · Saved",
            )
            else UiLanguage.localize(
                "已连接收银机 · เชื่อมต่อเครื่องแคชเชียร์แล้ว · Till connected",
            ),
        )
        setResult(
            Activity.RESULT_OK,
            Intent().apply {
                // Only a save started from a scanned QR passes the pairing link back to the
                // caller.
                scannedPairQr?.let { putExtra(EXTRA_PAIRING_QR, it) }
            },
        )
        finish()
    }

    /** 扫收银机显示的配对码：解析成功则像找到本店一样自动连上保存。 */
    private fun startPairQrScan() {
        // The scan result comes back through onActivityResult under REQUEST_PAIR_QR; if the
        // scanner cannot be started, any throwable becomes an inline message.
        try {
            IntentIntegrator(this).apply {
                setDesiredBarcodeFormats(listOf("QR_CODE"))
                setRequestCode(REQUEST_PAIR_QR)
                setPrompt("")
                setBeepEnabled(false)
                setOrientationLocked(false)
            }.initiateScan()
        } catch (_: Throwable) {
            showInline("无法打开相机 · เปิดกล้องไม่ได้ · Camera unavailable")
        }
    }

    @Deprecated("Android Activity results")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The sign-in button is restored in every case; only RESULT_OK from the join screen is
        // forwarded to this screen's caller, together with its data.
        if (requestCode == REQUEST_WAITER_JOIN) {
            restoreSignInPhoneButton()
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
            return
        }
        if (requestCode != REQUEST_PAIR_QR) return
        val contents = IntentIntegrator.parseActivityResult(
            IntentIntegrator.REQUEST_CODE, resultCode, data,
        )?.contents?.trim()
        // An empty or missing result means the scan was cancelled, and the screen stays as it was.
        if (contents.isNullOrEmpty()) return      // 取消扫码：什么也不做
        val payload = parsePairQrPayload(contents) ?: run {
            showInline("不是本店的配对码 · ไม่ใช่รหัสจับคู่ของร้าน · Not a pairing QR")
            return
        }
        // The link is rebuilt from the parsed payload and later returned through EXTRA_PAIRING_QR
        // once the save finishes.
        scannedPairQr = pairQrLink(payload)
        payload.host?.let(hostEdit::setText)
        // A port in the QR counts as already probed; a QR without a port leaves portProbed as it
        // was, so onSave may still probe.
        payload.port?.let { port ->
            lanPortEdit.setText(port.toString())
            portProbed = true              // 配对码端口即权威，保存不再探测
        }
        onSave()
    }

    /**
     * Rebuilds a pairing link from the approved host, port and code, and checks that it parses
     * back before saving, so an address that cannot round-trip is rejected with a toast.
     */
    private fun finishWaiterJoin(approved: WaiterJoinStatus.Approved) {
        val qr = pairQrLink(PairQrPayload(approved.code, approved.host, approved.port, null))
        if (parsePairQrPayload(qr) == null) {
            toast("收银机地址无效 · ที่อยู่เครื่องแคชเชียร์ไม่ถูกต้อง · Invalid till address")
            return
        }
        // The saved endpoint carries no cloud base or license token.
        store.save(approved.host, null, approved.port, "waiter endpoint", false, null, null, "waiter")
        setResult(
            Activity.RESULT_OK,
            Intent().putExtra(EXTRA_PAIRING_QR, qr),
        )
        finish()
    }

    /**
     * Undoes the busy state set by the sign-in click, putting back the label saved without the
     * trailing " …".
     */
    private fun restoreSignInPhoneButton() {
        signInPhoneButton?.apply {
            isEnabled = true
            if (signInPhoneLabel.isNotEmpty()) text = signInPhoneLabel
        }
    }

    /**
     * True only for HTTP 200 with a body containing "pelnoza-pos"; any exception gives false. With
     * 1500 ms connect and read timeouts, one port can take about 3 s, so three unreachable
     * candidates take about 9 s.
     */
    private fun lanHealthOk(host: String, port: Int): Boolean = runCatching {
        val conn = URL("http://$host:$port/lan/health").openConnection() as HttpURLConnection
        conn.connectTimeout = 1500
        conn.readTimeout = 1500
        try {
            conn.responseCode == 200 &&
                conn.inputStream.bufferedReader().use { it.readText() }.contains("pelnoza-pos")
        } finally {
            conn.disconnect()
        }
    }.getOrDefault(false)

    /**
     * Swaps the phone view for the activation code entry or back; it does nothing outside the
     * phone flow because those views were not arranged for swapping there.
     */
    private fun showCodeEntry(show: Boolean) {
        if (!phoneFlowActive) return
        phoneView?.root?.visibility = if (show) View.GONE else View.VISIBLE
        codeEntryLink?.visibility = if (show) View.VISIBLE else View.GONE
        activationEdit.visibility = if (show) View.VISIBLE else View.GONE
        activationHelp.visibility = if (show) View.VISIBLE else View.GONE
        // 手机流程里保存钮默认隐藏；激活码入口或进阶模式才放出来。
        saveButton.visibility = if (show || opsMode) View.VISIBLE else View.GONE
        updateSaveButtonText()
    }

    override fun onDestroy() {
        // The onboarding view is released before the activity's own teardown.
        phoneView?.dispose()
        super.onDestroy()
    }

    private fun updateSaveButtonText() {
        // The guard lets the text watcher and showCodeEntry call this before saveButton has been
        // assigned.
        if (!::saveButton.isInitialized) return
        // Non-till profiles always read "Connect"; a till not yet activated reads "Start"; an
        // activated till with an empty code outside ops mode reads "Back to till", which is the
        // case the click handler treats as cancel.
        saveButton.text = if (!isSelfHostSelected()) UiLanguage.localize(
            "连接收银机 · เชื่อมต่อ · Connect",
        ) else if (!activatedBefore) UiLanguage.localize(
            "开始使用 · เริ่มใช้งาน · Start",
        ) else if (ActivationCode.normalize(activationEdit.text).isEmpty() && !opsMode) UiLanguage.localize(
            "返回收银 · กลับไปขาย · Back to till",
        ) else UiLanguage.localize(
            "开始使用 · เริ่มใช้งาน · Start",
        )
    }

    // ── helpers ──

    private fun label(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 14f
        setPadding(0, dp(12), 0, dp(4))
    }

    /**
     * Every field spans the full width and starts with the given text, usually the stored value.
     */
    private fun field(hint: String, type: Int, initial: String): EditText = EditText(this).apply {
        this.hint = hint
        inputType = type
        setText(initial)
        gravity = Gravity.START
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Every toast message is passed through UiLanguage.localize, so callers may pass the raw
     * multilingual text.
     */
    private fun toast(msg: String) {
        Toast.makeText(this, UiLanguage.localize(msg), Toast.LENGTH_LONG).show()
    }

    /**
     * Truncates toward zero: at density 2.0, dp(24) is 48 px, and at 1.5, dp(3) gives 4 px from
     * 4.5.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        /** Selects a special flow: switch store, forgot PIN or waiter join. */
        const val EXTRA_FLOW = "pelnoza.config.flow"
        // The values accepted in EXTRA_FLOW; any other non-null value still turns on the phone
        // flow for a till but matches no special text or mode.
        const val FLOW_SWITCH_STORE = "switch_store"
        const val FLOW_FORGOT_PIN = "forgot_pin"
        const val FLOW_WAITER_JOIN = "waiter_join"
        const val REQUEST_CODE = 3087
        // onActivityResult tells the QR scan and the waiter join screen apart by these two codes.
        private const val REQUEST_PAIR_QR = 3086
        private const val REQUEST_WAITER_JOIN = 3088
        const val EXTRA_JOIN_CANCELLED = "pelnoza.config.joinCancelled"

        /** Result extra: the pairing QR link for the caller. */
        const val EXTRA_PAIRING_QR = "pelnoza.config.pairingQr"

        /** Optional employee id handed to the phone onboarding view. */
        const val EXTRA_EMPLOYEE_ID = "pelnoza.config.employee_id"
        /** Marks a first-time setup for the phone onboarding view. */
        const val EXTRA_FIRST_SETUP = "first_setup"
        /** Shows the pairing link field (non-till profiles only). */
        const val EXTRA_SHOW_PAIRING_LINK = "pelnoza.config.showPairingLink"

    }
}

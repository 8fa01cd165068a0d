package com.pelnoza.poshost

import org.json.JSONObject

/**
 * The phone-first onboarding client. Small POSTs against the cloud's `/api/public/till/…` routes,
 * reusing the activation-code rails' transport seam so it is testable without a server:
 *
 *  - [requestOtp] — send the login code to a phone;
 *  - [verify] — prove the code, get a [VerifiedPhone.ticket] + the account's stores;
 *  - [signup] — a brand-new account creates its store, naming it + setting the owner PIN;
 *  - [bind] — an existing account ties this device to one chosen store;
 *  - [resetPin] — forgot-PIN recovery, proven by a ticket;
 *  - [passwordVerify] — the fallback (username + password instead of a phone).
 *
 * Endpoints are anchored to [ActivationClient.isAllowedBase] (https-only) like the rest of the host, and
 * failures map to the shared [TillError] / [PhoneOutcome].
 */
class PhoneOnboardingClient(
    private val transport: ActivationTransport = HttpActivationTransport,
) {
    /** Ask the cloud to OTP [phone], normalized to E.164. A phone we can't normalize is the only local
     *  failure. */
    fun requestOtp(cloudBaseUrl: String, phone: String): PhoneOutcome<OtpChallenge> {
        val e164 = ThaiPhone.toE164(phone) ?: return PhoneOutcome.Fail(TillError.BadInput)
        return call(cloudBaseUrl, "", JSONObject().put("phone", e164)) { parseOtp(it) }
    }

    /** Prove [code] for [challenge]; on success the cloud hands back a [VerifiedPhone.ticket] and the
     *  stores on this account. The code is normalized like an activation code. */
    fun verify(
        cloudBaseUrl: String,
        phone: String,
        challenge: String,
        code: String,
    ): PhoneOutcome<VerifiedPhone> {
        val e164 = ThaiPhone.toE164(phone) ?: return PhoneOutcome.Fail(TillError.BadInput)
        val digits = ActivationCode.normalize(code)
        if (!ActivationCode.isComplete(digits)) return PhoneOutcome.Fail(TillError.InvalidCode)
        val body = JSONObject().put("phone", e164).put("challenge", challenge).put("code", digits)
        return call(cloudBaseUrl, "verify", body) { parseVerify(it) }
    }

    /** The fallback: prove [username] + [password] instead of a phone, getting the same ticket+stores a
     *  phone verify returns. */
    fun passwordVerify(cloudBaseUrl: String, username: String, password: String): PhoneOutcome<VerifiedPhone> {
        if (username.isBlank() || password.isEmpty()) return PhoneOutcome.Fail(TillError.BadInput)
        val body = JSONObject().put("username", username.trim()).put("password", password)
        return call(cloudBaseUrl, "password-verify", body) { parseVerify(it) }
    }

    /** New account: name its one store and set the owner PIN. Returns the ready binding. */
    fun signup(
        cloudBaseUrl: String,
        ticket: String,
        storeName: String,
        pin: String,
        deviceCode: String,
    ): PhoneOutcome<ActivationResult> {
        val name = storeName.trim()
        if (name.isEmpty() || !CashierPin.isValid(pin)) return PhoneOutcome.Fail(TillError.BadInput)
        val body = JSONObject()
            .put("ticket", ticket).put("store_name", name).put("pin", pin).put("device_code", deviceCode)
        return call(cloudBaseUrl, "signup", body) { parseActivation(it) }
    }

    /** Existing account: bind this device to the store the buyer picked. */
    fun bind(
        cloudBaseUrl: String,
        ticket: String,
        storeId: Long,
        deviceCode: String,
    ): PhoneOutcome<ActivationResult> {
        val body = JSONObject().put("ticket", ticket).put("store_id", storeId).put("device_code", deviceCode)
        return call(cloudBaseUrl, "bind", body) { parseActivation(it) }
    }

    /**
     * Forgot-PIN recovery: the ticket sets a fresh [pin] at [storeId]. When [employeeId] is given, it is
     * sent along so that employee's PIN is reset instead.
     */
    fun resetPin(
        cloudBaseUrl: String,
        ticket: String,
        storeId: Long,
        pin: String,
        employeeId: Long? = null,
    ): PhoneOutcome<PinReset> {
        if (!CashierPin.isValid(pin)) return PhoneOutcome.Fail(TillError.BadInput)
        val body = JSONObject().put("ticket", ticket).put("store_id", storeId).put("pin", pin)
        employeeId?.let { body.put("employee_id", it) }
        return call(cloudBaseUrl, "reset-pin", body) { parseResetPin(it) }
    }

    private fun <T> call(
        cloudBaseUrl: String,
        path: String,
        body: JSONObject,
        parse: (String) -> T,
    ): PhoneOutcome<T> {
        val base = cloudBaseUrl.trim().trimEnd(*charArrayOf())
        if (!ActivationClient.isAllowedBase(base)) {
            return PhoneOutcome.Fail(TillError.Unreachable("cloud address must be https"))
        }
        val response = try {
            transport.post("$base/api/public/till/$path", body.toString(), 10_000)
        } catch (e: Exception) {
            return PhoneOutcome.Fail(TillError.Unreachable(e.message.orEmpty()))
        }
        val (status, raw) = response
        if (status != 200) return PhoneOutcome.Fail(mapFailure(status, raw))
        return try {
            PhoneOutcome.Ok(parse(raw))
        } catch (e: Exception) {
            PhoneOutcome.Fail(TillError.Unexpected(status))
        }
    }

    companion object {
        /** HTTP status → the shared onboarding error. */
        fun mapStatus(status: Int): TillError = when (status) {
            400, 422 -> TillError.BadInput
            401, 403 -> TillError.InvalidCode
            409 -> TillError.Conflict
            429 -> TillError.TooManyAttempts
            502, 503, 504 -> TillError.Unavailable
            else -> TillError.Unexpected(status)
        }

        /**
         * [mapStatus] plus the store-gate reason: a `store.license_unavailable` 409 maps to
         * [TillError.StoreNotReady] rather than the generic Conflict. Every other status/code maps exactly
         * as [mapStatus].
         */
        fun mapFailure(status: Int, body: String): TillError =
            if (status == 409 && errorCode(body) == "store.license_unavailable") {
                TillError.StoreNotReady
            } else {
                mapStatus(status)
            }

        private fun errorCode(body: String): String? = try {
            JSONObject(body).optString("code").ifEmpty { null }
        } catch (e: Exception) {
            null
        }

        private fun payload(raw: String): JSONObject {
            val root = JSONObject(raw)
            return root.optJSONObject("data") ?: root
        }

        fun parseOtp(raw: String): OtpChallenge {
            val body = payload(raw)
            val challenge = body.getString("challenge").trim()
            require(challenge.isNotEmpty()) { "empty challenge" }
            return OtpChallenge(challenge, body.optInt("expires_in", 300))
        }

        fun parseVerify(raw: String): VerifiedPhone {
            val body = payload(raw)
            val ticket = body.getString("ticket").trim()
            require(ticket.isNotEmpty()) { "empty ticket" }
            val arr = body.optJSONArray("stores")
            val stores = (0 until (arr?.length() ?: 0)).map { i ->
                val store = arr!!.getJSONObject(i)
                TillStore(store.getLong("store_id"), store.optString("store_name"), store.optString("brand_name"))
            }
            return VerifiedPhone(ticket, stores)
        }

        fun parseActivation(raw: String): ActivationResult {
            val body = payload(raw)
            val token = body.getString("license_token").trim()
            val base = body.getString("cloud_base_url").trim().trimEnd(*charArrayOf())
            require(token.isNotEmpty() && base.startsWith("https://")) { "bad activation response" }
            return ActivationResult(
                licenseToken = token,
                cloudBaseUrl = base,
                storeName = body.optString("store_name"),
                storeId = body.getLong("store_id"),
                pinState = body.optString("pin_state").ifBlank { null },
            )
        }

        fun parseResetPin(raw: String): PinReset {
            val body = payload(raw)
            require(body.optBoolean("pin_changed", false)) { "pin not changed" } // absent/false = not done
            return PinReset(employeeName = body.optString("employee_name"))
        }
    }
}

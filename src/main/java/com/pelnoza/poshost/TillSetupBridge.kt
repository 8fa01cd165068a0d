/*
 * Turns named setup operations with JSON arguments into onboarding client calls, then wraps each
 * PhoneOutcome in a JSON reply with an "ok" flag. The cloud base and device code are read from the
 * host on every call. signup and bind also save the activation through the host before they report
 * success. Client failures become short string codes through code.
 */
package com.pelnoza.poshost

import org.json.JSONArray
import org.json.JSONObject

/** Dispatches till setup operations to the onboarding client and answers with JSON replies. */
class TillSetupBridge(
    private val host: TillSetupHost,
    private val client: PhoneOnboardingClient = PhoneOnboardingClient(),
) {
    fun info(): JSONObject = JSONObject()
        .put("deviceCode", host.deviceCode())
        .put("activated", host.licensed())
        .put("storeId", host.storeId() ?: JSONObject.NULL)

    /**
     * Missing arguments fall back through optString and optLong to empty strings or 0. An unknown
     * op returns bad_input without calling the client.
     */
    fun call(op: String, args: JSONObject): JSONObject {
        val base = host.cloudBase()
        return when (op) {
            "signup" -> activation(client.signup(base, args.optString("ticket"), args.optString("storeName"), args.optString("pin"), host.deviceCode()))
            "verify" -> reply(client.verify(base, args.optString("phone"), args.optString("challenge"), args.optString("code")), ::verified)
            "passwordVerify" -> reply(client.passwordVerify(base, args.optString("username"), args.optString("password")), ::verified)
            "resetPin" -> reply(client.resetPin(base, args.optString("ticket"), args.optLong("storeId"), args.optString("pin"), args.optLong("employeeId").takeIf { it > 0 })) {
                JSONObject().put("employeeName", it.employeeName)
            }
            "otp" -> reply(client.requestOtp(base, args.optString("phone"))) {
                JSONObject().put("challenge", it.challenge).put("expiresIn", it.expiresInSeconds)
            }
            "bind" -> activation(client.bind(base, args.optString("ticket"), args.optLong("storeId"), host.deviceCode()))
            else -> fail("bad_input")
        }
    }

    fun openNative() = host.openNativeSetup()

    fun finish() = host.restartHost()

    /**
     * A host that keeps the default clearActivation always gets save_failed here.
     */
    fun unbind(): JSONObject = if (host.clearActivation()) JSONObject().put("ok", true) else fail("save_failed")

    /**
     * Returns the ticket with the stores it covers; bind and resetPin then take a ticket and a
     * storeId in their args.
     */
    private fun verified(result: VerifiedPhone): JSONObject {
        val stores = JSONArray()
        result.stores.forEach { store ->
            stores.put(JSONObject().put("storeId", store.storeId).put("storeName", store.storeName).put("brandName", store.brandName))
        }
        return JSONObject().put("ticket", result.ticket).put("stores", stores)
    }

    // Persists a successful activation before reporting it; a failed save is reported instead.
    private fun activation(result: PhoneOutcome<ActivationResult>): JSONObject = when (result) {
        is PhoneOutcome.Fail -> fail(code(result.error))
        is PhoneOutcome.Ok -> if (!host.saveActivation(result.value)) fail("save_failed") else JSONObject()
            .put("ok", true)
            .put("storeId", result.value.storeId)
            .put("storeName", result.value.storeName)
            .put("pinState", result.value.pinState ?: JSONObject.NULL)
    }

    /**
     * The body builder runs only on Ok, and "ok" is added after it runs, so builders never set it
     * themselves.
     */
    private fun <T> reply(result: PhoneOutcome<T>, body: (T) -> JSONObject): JSONObject = when (result) {
        is PhoneOutcome.Ok -> body(result.value).put("ok", true)
        is PhoneOutcome.Fail -> fail(code(result.error))
    }

    private fun fail(error: String): JSONObject = JSONObject().put("ok", false).put("error", error)

    companion object {
        // This when has no else, so it must gain a branch whenever TillError gains a case.
        // Unreachable and Unexpected are matched by type rather than by equality.
        fun code(error: TillError): String = when (error) {
            TillError.InvalidCode -> "invalid_code"
            TillError.Conflict -> "conflict"
            TillError.StoreNotReady -> "store_not_ready"
            TillError.NotAllowed -> "not_allowed"
            TillError.TooManyAttempts -> "too_many"
            TillError.Unavailable -> "unavailable"
            TillError.BadInput -> "bad_input"
            is TillError.Unreachable -> "unreachable"
            is TillError.Unexpected -> "unexpected"
        }
    }
}

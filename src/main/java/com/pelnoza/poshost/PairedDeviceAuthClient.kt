/*
 * Connects to a paired host over plain HTTP on the local network. It registers this device with a
 * pairing link or a four-digit code, then signs staff in by password or PIN and fetches the
 * roster. Every request goes through post, which sends a JSON body, caps the size of the reply,
 * and turns any non-2xx status into a DeviceLoginException. The peer id built from role and device
 * id goes with each request. The login and roster calls fail with DEVICE_PAIRING_REQUIRED until
 * readSecret returns a secret of 32 to 128 characters for this host, port and peer.
 */
package com.pelnoza.poshost

import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class PairedDeviceAuthClient(
    private val baseUrl: String,
    role: String,
    deviceId: String,
    private val readSecret: (host: String, port: Int, peerId: String) -> String?
) {
    /**
     * peerIdFor runs before the URL is parsed, so an unknown role or a blank device id fails
     * construction first.
     */
    val peerId: String = peerIdFor(role, deviceId)
    private val base = URL(baseUrl)

    init {
        require(base.protocol == "http")
        require(ConfigStore.isValidHost(base.host))
        require(base.userInfo == null && base.query == null && base.ref == null)
        require(base.path.trim('/').isEmpty())
    }

    private val port = base.port.takeIf { it > 0 } ?: DEFAULT_PORT
    private val endpoint = "http://${base.host}:$port"

    fun login(username: String, password: String, account: Boolean = false): JSONObject {
        // A stored secret outside 32..128 characters is treated the same as a missing one.
        val secret = readSecret(base.host, port, peerId)?.takeIf { it.length in 32..128 }
            ?: throw DeviceLoginException("DEVICE_PAIRING_REQUIRED")
        val request = JSONObject()
            .put("peer_id", peerId)
            .put("device_secret", secret)
            .put("username", username)
            .put("password", password)
        // The account field is sent only when true; otherwise it is absent, not false.
        if (account) request.put("account", true)
        val response = post("/lan/auth/device-login", request, login = true)
        // A 2xx reply with a blank or missing token still counts as a failed login.
        if (response.optString("token").isBlank()) throw DeviceLoginException("DEVICE_LOGIN_UNVERIFIED")
        return response
    }

    /**
     * Вход кассира по PIN (4–6 цифр). Возвращает ответ целиком; ответ без
     * токена считается непроверенным входом.
     */
    fun loginByPin(cashierId: String, pin: String): JSONObject {
        // The PIN is checked locally, so "12a4" or "1234567" throws before the secret is read or
        // anything is sent.
        require(pin.matches(Regex("^[0-9]{4,6}$")))
        val secret = readSecret(base.host, port, peerId)?.takeIf { it.length in 32..128 }
            ?: throw DeviceLoginException("DEVICE_PAIRING_REQUIRED")
        val request = JSONObject()
            .put("peer_id", peerId)
            .put("device_secret", secret)
            .put("cashier_id", cashierId)
            .put("pin", pin)
        val response = post("/lan/auth/device-login", request, login = true)
        if (response.optString("token").isBlank()) throw DeviceLoginException("DEVICE_LOGIN_UNVERIFIED")
        return response
    }

    fun roster(): JSONObject {
        val secret = readSecret(base.host, port, peerId)?.takeIf { it.length in 32..128 }
            ?: throw DeviceLoginException("DEVICE_PAIRING_REQUIRED")
        val request = JSONObject()
            .put("peer_id", peerId)
            .put("device_secret", secret)
        // Unlike the login calls, the roster reply is returned without a token check.
        return post("/lan/auth/roster", request, login = true)
    }

    /** Регистрация по ссылке сопряжения: хост и порт ссылки должны совпадать
     * с базовым адресом (PIN + token + device_secret). */
    fun register(pairing: WaiterPairingLink, secret: String, name: String, clientHost: String): String {
        // The link must name this client's own host and port; with the default port, a link for
        // 9276 is rejected.
        require(pairing.host == base.host && pairing.port == port)
        require(secret.length in 32..128)
        val request = JSONObject()
            .put("pin", pairing.pin)
            .put("token", pairing.token)
            .put("device_id", peerId)
            .put("name", name)
            .put("client_host", clientHost)
            .put("device_secret", secret)
        // The raw reply text is checked by verifiedWaiterPairingStatus against this peer id, host
        // and port, and its result is returned.
        return verifiedWaiterPairingStatus(
            post("/lan/pairing/register", request, login = false).toString(),
            peerId,
            base.host,
            port
        )
    }

    /** Ручной путь: регистрация по 4-значному коду, token пустой. */
    fun registerByCode(code: String, secret: String, name: String, clientHost: String): String {
        require(code.matches(Regex("^[0-9]{4}$")))
        require(secret.length in 32..128)
        val request = JSONObject()
            .put("pin", code)
            .put("token", "")
            .put("device_id", peerId)
            .put("name", name)
            .put("client_host", clientHost)
            .put("device_secret", secret)
        return verifiedWaiterPairingStatus(
            post("/lan/pairing/register", request, login = false).toString(),
            peerId,
            base.host,
            port
        )
    }

    /**
     * The login flag only selects which fallback error codes apply when the server gives none.
     */
    private fun post(path: String, body: JSONObject, login: Boolean): JSONObject {
        val connection = (URL(endpoint + path).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 3_000
            connection.readTimeout = 3_000
            // Redirects are not followed, so a 3xx reply falls into the error branch.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            if (status !in 200..299) {
                // Машиночитаемый код сервера важнее HTTP-статуса; без него
                // берётся общий код по статусу.
                val serverCode = readWireCode(connection.errorStream)
                throw DeviceLoginException(
                    serverCode ?: when {
                        !login -> "DEVICE_PAIRING_REJECTED"
                        status == HttpURLConnection.HTTP_FORBIDDEN -> "DEVICE_PAIRING_NOT_APPROVED"
                        status == HttpURLConnection.HTTP_UNAUTHORIZED -> "DEVICE_LOGIN_REJECTED"
                        status == 423 -> "DEVICE_LOGIN_LOCKED"
                        status == HttpURLConnection.HTTP_UNAVAILABLE -> "DEVICE_ACCOUNT_OFFLINE"
                        else -> "DEVICE_LOGIN_UNVERIFIED"
                    }
                )
            }
            return connection.inputStream.use { stream ->
                InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                    val buffer = CharArray(1_024)
                    val raw = StringBuilder()
                    while (true) {
                        val read = reader.read(buffer)
                        if (read < 0) break
                        // The cap counts decoded characters. A body longer than 16384 throws
                        // IllegalArgumentException instead of being cut short.
                        require(raw.length + read <= MAX_RESPONSE_BYTES)
                        raw.append(buffer, 0, read)
                    }
                    // A body that is not a JSON object throws here.
                    JSONObject(raw.toString())
                }
            }
        } finally {
            // Runs on both success and error paths, including when an exception is thrown.
            connection.disconnect()
        }
    }

    /** Достаёт машиночитаемый код из тела ошибочного HTTP-ответа стойки
     * (поле code, иначе error). Любое уродство тела → null (вызывающий берёт
     * общий код по статусу). */
    private fun readWireCode(stream: InputStream?): String? {
        // The error stream can be null when the server sent no body.
        if (stream == null) return null
        return runCatching {
            val raw = InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                val buffer = CharArray(512)
                val acc = StringBuilder()
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // An oversized error body throws inside runCatching, which makes the whole
                    // result null.
                    require(acc.length + read <= MAX_ERROR_BODY_BYTES)
                    acc.append(buffer, 0, read)
                }
                acc.toString()
            }
            val json = JSONObject(raw)
            // The code field is used, or error when code is blank, after trimming. It must be 3 to
            // 64 characters, start with a lowercase letter and contain only lowercase letters,
            // digits and underscores. For example, "pin_locked" passes, while "PIN_LOCKED" or "ab"
            // give null.
            json.optString("code").ifBlank { json.optString("error") }
                .trim()
                .takeIf { v -> v.length in 3..64 && v.matches(Regex("^[a-z][a-z0-9_]*$")) }
        }.getOrNull()
    }

    companion object {
        private const val DEFAULT_PORT = 9275
        private const val MAX_RESPONSE_BYTES = 16 * 1024
        private const val MAX_ERROR_BODY_BYTES = 4 * 1024

        /**
         * For example, "waiter" with "abc" gives "waiter-abc" and "cashier-terminal" gives
         * "terminal-abc"; any other role throws.
         */
        fun peerIdFor(role: String, deviceId: String): String {
            require(deviceId.isNotBlank())
            return when (role) {
                "waiter" -> "waiter-$deviceId"
                "cashier-terminal" -> "terminal-$deviceId"
                else -> throw IllegalArgumentException("Remote device role required")
            }
        }
    }
}

package com.pelnoza.poshost

import java.io.File
import org.json.JSONObject

/**
 * Writes the support diagnostics bundle: one JSON file built only from the
 * values handed in, so no token, PIN or password can end up in it.
 */
class DiagnosticsExporter {

    /** The written bundle and its size in bytes. */
    data class Result(val file: File, val size: Long)

    fun export(
        outDir: File,
        terminalRole: String,
        installedVersionCode: Long,
        installedVersionName: String,
        lanBaseUrl: String,
        bridgeBound: Boolean,
        printerStatus: String?,
        appUpdateAvailable: Boolean,
        scene: String?,
        locale: String?,
    ): Result {
        if (!outDir.isDirectory && !outDir.mkdirs()) {
            throw IllegalStateException("cannot create ${outDir.absolutePath}")
        }
        val exportedAt = System.currentTimeMillis()
        val bundle = JSONObject()
            .put("exportedAt", exportedAt)
            .put("terminalRole", terminalRole)
            .put("installedVersionCode", installedVersionCode)
            .put("installedVersionName", installedVersionName)
            .put("lanBaseUrl", lanBaseUrl)
            .put("bridgeBound", bridgeBound)
            .put("printerStatus", printerStatus ?: JSONObject.NULL)
            .put("appUpdateAvailable", appUpdateAvailable)
            .put("scene", scene ?: JSONObject.NULL)
            .put("locale", locale ?: JSONObject.NULL)
        val file = File(outDir, "diagnostics-$exportedAt.json")
        file.writeText(bundle.toString(2), Charsets.UTF_8)
        return Result(file, file.length())
    }
}

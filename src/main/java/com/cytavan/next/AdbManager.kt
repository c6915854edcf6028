/*
 * Runs package-manager commands on the device's own ADB daemon through one cached dadb connection.
 * setPackagesEnabled and getPackageStates both go through shell, which opens the connection on
 * first need with the key pair from keyPair and drops it on any failure, and disconnect closes it
 * on request. The @Synchronized methods take turns on that shared connection. Enabling or
 * disabling packages first waits on VPN consent from AdbTunnel. host and port are read only when a
 * connection is opened, so they must be set before the first call.
 */
package com.cytavan.next

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Package work over ADB: a connection to the device's own ADB daemon at [host]:[port], signed with the
 * app's key pair kept in its files.
 */
object AdbManager {
    /** The ADB daemon's address; the start fills both from R.string.adb_host and R.integer.adb_port. */
    @Volatile var host: String = "localhost"
    @Volatile var port: Int = 5555

    private var adb: Dadb? = null

    /** Whether ADB debugging is on in the device's settings. */
    fun isAdbEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1

    /**
     * Enables or disables each package (`pm enable` / `pm disable-user --user 0`). Answers a JSON object
     * package → {"ok", "output"}; throws IllegalStateException("vpn_consent_needed") until the VPN is approved.
     */
    @Synchronized
    fun setPackagesEnabled(context: Context, names: List<String>, enable: Boolean): String {
        // A non-null Intent means the consent screen still has to be shown, so no command runs
        // until the user approves.
        if (AdbTunnel.prepareVpnConsent(context) != null) throw IllegalStateException("vpn_consent_needed")
        val result = JSONObject()
        for (name in names) {
            val command = if (enable) "pm enable ${quote(name)}" else "pm disable-user --user 0 ${quote(name)}"
            val answer = shell(context, command)
            // A failing pm only marks its own entry as not ok and the loop goes on; only a
            // connection error thrown by shell stops the whole call.
            result.put(name, JSONObject().put("ok", answer.exitCode == 0).put("output", answer.allOutput.trim()))
        }
        return result.toString()
    }

    /** A JSON object package → "enabled", "disabled" or "not_installed", as the device's pm lists them. */
    @Synchronized
    fun getPackageStates(context: Context, names: List<String>): String {
        // Each list is fetched once per call, not once per package. A name on the disabled list
        // wins, and a name on neither list counts as not installed.
        val disabled = listed(context, "-d")
        val enabled = listed(context, "-e")
        val result = JSONObject()
        for (name in names) {
            result.put(name, when (name) { in disabled -> "disabled"; in enabled -> "enabled"; else -> "not_installed" })
        }
        return result.toString()
    }

    /** Closes the ADB connection; the next call connects again. */
    @Synchronized
    fun disconnect(context: Context) {
        val open = adb ?: return
        // adb is cleared before close, so a close that throws still leaves the next call to
        // reconnect.
        adb = null
        open.close()
    }

    /** Opens the platform's Developer options; false when no screen handles it. */
    fun openDeveloperSettings(context: Context): Boolean {
        val intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Checked first, so a device without the screen answers false instead of throwing.
        if (intent.resolveActivity(context.packageManager) == null) return false
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    private fun listed(context: Context, flag: String): Set<String> {
        val answer = shell(context, "pm list packages $flag")
        if (answer.exitCode != 0) throw IOException("pm list packages $flag: " + answer.allOutput.trim())
        // Each line reads package:<name>; the prefix is stripped and blank lines are dropped. Only
        // standard output is parsed, while an error message uses allOutput.
        return answer.output.lines().map { it.trim().removePrefix("package:") }.filter { it.isNotEmpty() }.toSet()
    }

    /** Runs one command on the daemon; a failed connection is dropped so the next call starts afresh. */
    private fun shell(context: Context, command: String) = try {
        // An open connection is reused; otherwise a new one is made and cached before the command
        // runs.
        val open = adb ?: Dadb.create(host, port, keyPair(context)).also { adb = it }
        open.shell(command)
    } catch (e: Exception) {
        // runCatching keeps a failing close from hiding the original exception, which is then
        // rethrown.
        runCatching { adb?.close() }
        adb = null
        throw e
    }

    /** The app's ADB key pair, made on first use and kept in its files. */
    private fun keyPair(context: Context): AdbKeyPair {
        val dir = File(context.filesDir, "adb")
        val privateKey = File(dir, "adbkey")
        val publicKey = File(dir, "adbkey.pub")
        // If either file is missing, a new pair is generated over both, so the daemon then sees a
        // key it has not seen before.
        if (!privateKey.exists() || !publicKey.exists()) AdbKeyPair.generate(privateKey, publicKey)
        return AdbKeyPair.read(privateKey, publicKey)
    }

    /** One shell word: the name in single quotes, so nothing in it reaches the shell as syntax. */
    private fun quote(word: String) = "'" + word.replace("'", "'\\''") + "'"
}

package com.cytavan.next

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewTreeObserver.OnWindowFocusChangeListener
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import app.cache.CacheCleaner
import app.diagnostics.CrashReporter
import app.diagnostics.UpdateDialog
import app.embed.BundleManager
import app.embed.CodecSupport
import app.embed.OldStorageMigrator
import app.embed.PlayerAudioEffects
import app.embed.PlayerRegistry
import app.embed.RefreshRateSwitcher
import app.embed.SportsModuleLoader
import app.embed.WatchNextWriter
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.UIManagerHelper
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.cytavan.app.runtime.RuntimeConfig
import com.cytavan.next.offline.OfflineEvents
import com.cytavan.next.share.ConsentManager
import com.cytavan.next.share.ShareService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Native device bridging the renderer can't do for itself.
 *
 *  - [deviceToken]    the install token.
 *  - [bundleInfo]     the bundle's state.
 *  - [bundleOk]       marks the bundle as good.
 *  - [reload]         reload the React shell.
 *  - [restart]        force-close and relaunch the whole app.
 *  - [setBrightness]  app-window brightness (not the device one).
 *  - [setFullscreen]  immersive mode + orientation lock.
 *  - [getVolume] [setVolume] the STREAM_MUSIC level, 0..1.
 *  - [pickTextFile]   a system open dialog; returns the file's name and text.
 *
 * The picker result can be slow, so it resolves the promise held *inside* that one pick rather
 * than blocking the bridge.
 */
class CytavanDeviceModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    /**
     * Pending text-file pick. It is set just before the picker launches and cleared in the result
     * handler or on a failed launch.
     */
    private var picking: Promise? = null
    private var photo: Promise? = null

    /** The pending save's promise plus the text waiting to be written into the chosen file. */
    private var saving: Pair<Promise, String>? = null

    private val pickListener = object : BaseActivityEventListener() {
        // One listener serves every request code, so the codes in the companion must stay
        // distinct. Each branch clears its pending promise before settling it, so a second result
        // for the same code finds null and is ignored.
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == VPN_CONSENT) {
                val promise = vpnConsent ?: return
                vpnConsent = null
                promise.resolve(resultCode == Activity.RESULT_OK)
                return
            }
            if (requestCode == SAVE_TEXT) { saved(resultCode, data); return }
            if (requestCode == PICK_PHOTO) { photoPicked(resultCode, data); return }
            if (requestCode == EXTERNAL_PLAY) { playedElsewhere(resultCode, data); return }
            if (requestCode != PICK_TEXT) return
            val promise = picking ?: return
            picking = null
            val uri = data?.data
            if (resultCode != Activity.RESULT_OK || uri == null) {
                promise.resolve("")
                return
            }
            // Reading can be slow (cloud providers, up to MAX_TEXT bytes), so it runs off the UI
            // thread. The promise is settled there, never here.
            Thread { readPickedText(this@CytavanDeviceModule, uri, promise) }.start()
        }
    }

    /**
     * Pending VPN consent ask. A newer ask replaces it only after it has been answered false.
     */
    private var vpnConsent: Promise? = null

    init {
        // Registered once per module instance. Every request code in this class is answered
        // through this one listener.
        ctx.addActivityEventListener(pickListener)
        // The context is held weakly, so the switcher does not keep it alive.
        RefreshRateSwitcher.setActivity(WeakReference(ctx))
    }

    override fun getName(): String = "CytavanDevice"

    @ReactMethod
    fun requestVpnConsent(promise: Promise) {
        val intent = runCatching { AdbTunnel.prepareVpnConsent(ctx) }.getOrNull()
        // A null intent, or a throw while preparing, is taken as consent already granted.
        if (intent == null) { promise.resolve(true); return } // no consent needed
        val activity = ctx.currentActivity ?: run { promise.reject("no_screen", "no activity"); return }
        // The earlier ask is answered false before its promise is overwritten. Otherwise it would
        // never settle.
        vpnConsent?.resolve(false) // an older ask is superseded, not hung
        vpnConsent = promise
        BundleManager.setSuspended(true) // the consent screen is about to own the screen
        try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, VPN_CONSENT)
        } catch (e: Throwable) {
            vpnConsent = null
            promise.reject("vpn_launch", e.message ?: e.javaClass.simpleName)
        }
    }

    /** The install token the build carries, cached in preferences; the cached one when the build has none. */
    @ReactMethod
    fun deviceToken(promise: Promise) {
        val cached = ctx.getSharedPreferences("cytavan.device", Context.MODE_PRIVATE)
        val token = RuntimeConfig.deviceToken
        // The build's token wins. It is written only when it differs from the cached one, and an
        // empty build token falls back to the cache, then to "".
        if (!token.isNullOrEmpty() && token != cached.getString("token", null)) {
            cached.edit().putString("token", token).apply()
        }
        promise.resolve(token?.takeIf { it.isNotEmpty() } ?: cached.getString("token", "") ?: "")
    }

    @ReactMethod
    fun restart() {
        val relaunch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        // CLEAR_TASK with NEW_TASK makes the relaunch start from an empty task instead of resuming
        // leftover activities.
        relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val pending = android.app.PendingIntent.getActivity(
            ctx, 0, relaunch,
            android.app.PendingIntent.FLAG_CANCEL_CURRENT or
                android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        val alarm = ctx.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
        // The relaunch is scheduled 300 ms ahead and the process exits right after. The alarm
        // outlives the process and starts the launch activity in a fresh task. FLAG_CANCEL_CURRENT
        // replaces any relaunch still pending from an earlier call.
        alarm.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 300, pending)
        ctx.currentActivity?.finishAffinity()
        Runtime.getRuntime().exit(0)
    }

    /**
     * Reload the React host in place without killing the process, opening [link] when one is
     * given. Returns through no promise (the host tears down; there is no one to reply to).
     *
     * Falls back to [restart] when there is no activity or the application has no React host.
     */
    @ReactMethod
    fun reload(link: String) {
        val activity = ctx.currentActivity
        if (activity == null) { restart(); return }
        val reloader = (activity.application as ReactApplication).reactHost
        if (reloader == null) { restart(); return }
        activity.runOnUiThread {
            // The activity's intent is replaced before reloading, so MainActivity reads the link
            // (or a plain launch when the link is empty) as its launch intent after the host comes
            // back.
            activity.intent = if (link.isEmpty()) {
                Intent(activity, MainActivity::class.java)
            } else {
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(link),
                    activity,
                    MainActivity::class.java,
                )
            }
            reloader.reload("cytavan reload")
        }
    }

    /**
     * Enable or disable the given packages over ADB. Resolves the outcome as a JSON object; rejects
     * when ADB is off, when the VPN consent is still needed, or with the refusal's cause chain.
     */
    @ReactMethod
    fun deepClean(packages: ReadableArray, enable: Boolean, promise: Promise) {
        // Null entries in the array are dropped rather than failing the call.
        val names = (0 until packages.size()).mapNotNull { packages.getString(it) }
        if (!AdbManager.isAdbEnabled(ctx)) { promise.reject("adb_off", "ADB debugging is off"); return }
        Thread(
            {
                try {
                    val json = AdbManager.setPackagesEnabled(ctx, names, enable)
                    promise.resolve(JSONObject(json).toString())
                } catch (e: Throwable) {
                    // The consent case is recognised by exact class and message. Any other failure
                    // becomes adb_refused.
                    if (e is IllegalStateException && e.message == "vpn_consent_needed") {
                        promise.reject("vpn_consent_needed", "the Deep clean VPN is not approved yet")
                        return@Thread
                    }
                    // Keep the root cause: "<message> <- <root class>: <root message>".
                    val root = generateSequence(e) { it.cause }.last()
                    promise.reject(
                        "adb_refused",
                        ((e.message ?: "") + " <- " + root.javaClass.name + ": " + (root.message ?: "")).take(300),
                    )
                }
            },
            "cytavan-deep-clean",
        ).start()
    }

    /** Close the ADB connection once a deep clean is finished; failures are ignored. */
    @ReactMethod
    fun deepCleanDone() {
        // Runs off the calling thread because disconnecting may block. Any failure is dropped.
        Thread { runCatching { AdbManager.disconnect(ctx) } }.start()
    }

    /** Private halves of pending ECDH exchanges, keyed by id for the JS round trip. */
    private val exchanges = ConcurrentHashMap<String, java.security.PrivateKey>()

    /**
     * Generate an ephemeral ECDH keypair and stash the private half. Returns the public key
     * (uncompressed P-256 point, base64) plus an id for [ecdhDerive].
     */
    @ReactMethod
    fun ecdhNew(promise: Promise) {
        try {
            val g = java.security.KeyPairGenerator.getInstance("EC")
            g.initialize(java.security.spec.ECGenParameterSpec("secp256r1"))
            val kp = g.generateKeyPair()
            val pub = kp.public as java.security.interfaces.ECPublicKey
            val point = pub.w
            // Uncompressed point: 0x04 || X(32) || Y(32).
            val x = fixed32(point.affineX)
            val y = fixed32(point.affineY)
            val encoded = byteArrayOf(0x04) + x + y
            val id = java.util.UUID.randomUUID().toString()
            exchanges[id] = kp.private
            promise.resolve(com.facebook.react.bridge.Arguments.createMap().apply {
                putString("id", id)
                putString("public", Base64.encodeToString(encoded, Base64.NO_WRAP))
            })
        } catch (e: Throwable) {
            promise.reject("ecdh_unsupported", e)
        }
    }

    /** Redeem an [ecdhNew] id with the other side's base64 public key, returning the shared secret (base64). */
    @ReactMethod
    fun ecdhDerive(id: String, theirs: String, promise: Promise) {
        // The id is removed before the key is checked, so each id works once. A malformed or
        // failing key still discards the private half, and the caller must start again with
        // ecdhNew.
        val priv = exchanges.remove(id)
        if (priv == null) { promise.reject("ecdh_unknown", id); return }
        try {
            val raw = Base64.decode(theirs, Base64.DEFAULT)
            // Uncompressed P-256 point: 0x04 || X(32) || Y(32).
            if (raw.size != 65 || raw[0].toInt() != 0x04) {
                promise.reject("ecdh_bad_key", raw.size.toString()); return
            }
            val x = java.math.BigInteger(1, raw.copyOfRange(1, 33))
            val y = java.math.BigInteger(1, raw.copyOfRange(33, 65))
            val point = java.security.spec.ECPoint(x, y)
            // Their point is rebuilt on our own curve parameters, so the received bytes only carry
            // X and Y. A point not on that curve fails in generatePublic or doPhase and is
            // rejected as ecdh_failed.
            val ourParams = (priv as java.security.interfaces.ECPrivateKey).params
            val pubKey = java.security.KeyFactory.getInstance("EC")
                .generatePublic(java.security.spec.ECPublicKeySpec(point, ourParams))
            val ka = javax.crypto.KeyAgreement.getInstance("ECDH")
            ka.init(priv)
            ka.doPhase(pubKey, true)
            promise.resolve(Base64.encodeToString(ka.generateSecret(), Base64.NO_WRAP))
        } catch (e: Throwable) {
            promise.reject("ecdh_failed", e)
        }
    }

    /**
     * BigInteger.toByteArray is signed and minimal, so a coordinate can come back as 33 bytes (a
     * leading 0x00 when the top bit is set) or shorter than 32 (leading zero bytes dropped). This
     * keeps the last 32 bytes or left-pads with zeros, so X and Y are always exactly 32 bytes and
     * the point always encodes to 65 bytes.
     */
    private fun fixed32(v: java.math.BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    @ReactMethod
    fun writeCacheFile(name: String, text: String, promise: Promise) {
        // A short leaf name, nothing that walks.
        if (!name.matches(Regex("^[\\w.-]{1,80}$"))) { promise.reject("bad_name", name); return }
        try {
            val file = File(ctx.cacheDir, name)
            file.writeText(text)
            promise.resolve(Uri.fromFile(file).toString())
        } catch (e: Throwable) {
            promise.reject("write_failed", e)
        }
    }

    /**
     * The update offer from the pointer, as JSON: installed and offered versions, the required
     * version, the rollout (-1 when absent) and whether this package has a build. A pointer with no
     * "update" key resolves as an empty string, which means no offer.
     */
    @ReactMethod
    fun updateOffer(promise: Promise) {
        Thread {
            val offer = SportsModuleLoader.fetchPointer(ctx)?.optJSONObject("update")
            if (offer == null) { promise.resolve(""); return@Thread }
            // An empty versionName is reported as "".
            val installed = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
            val builds = offer.optJSONObject("builds")
            promise.resolve(JSONObject()
                .put("installed", installed)
                .put("offered", offer.optString("version"))
                .put("required", offer.optString("required"))
                .put("rollout", if (offer.has("rollout")) offer.optInt("rollout", 100) else -1)
                .put("build", builds?.has(ctx.packageName) == true)
                .toString())
        }.start()
    }

    /** Open the update dialog over the pointer URLs; resolves whatever the dialog reports back. */
    @ReactMethod
    fun startUpdate(promise: Promise) {
        val activity = ctx.currentActivity ?: run {
            promise.resolve(JSONObject().put("error", "no screen").toString()); return
        }
        UpdateDialog.show(activity, JSONArray(SportsModuleLoader.getPointerUrls()).toString(),
            java.util.function.Consumer { resolvedJson -> promise.resolve(resolvedJson) })
    }

    @ReactMethod
    fun setFullscreen(on: Boolean) {
        val activity = ctx.currentActivity ?: return
        activity.runOnUiThread {
            val window = activity.window
            val autorotate = Settings.System.getInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
            // With auto-rotate on the player follows the sensor; otherwise it holds landscape
            // either way up.
            activity.requestedOrientation = when {
                !on -> ActivityInfo.SCREEN_ORIENTATION_USER
                autorotate == 1 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
                else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            if (on) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
                // Below API 31 the bars show transiently on a swipe; from 31 the default
                // behaviour applies and the rehide below hides them again.
                controller.systemBarsBehavior = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                }
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
                // Hand brightness back to the OS rather than pinning whatever we last set.
                window.attributes = window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
            }
            // Cutout modes exist from API 28. SHORT_EDGES lets video extend into the notch area
            // while fullscreen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes = window.attributes.apply {
                    layoutInDisplayCutoutMode = if (on) {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    } else {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                    }
                }
            }
            // Edge-to-edge is enforced from API 35, so this only runs below it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) WindowCompat.setDecorFitsSystemWindows(window, !on)

            // While fullscreen, hide the system bars again REHIDE_MS after they show.
            val decor = window.decorView
            // Order matters here. The old rehide runnable and focus listener are removed before
            // rehide is reassigned below. Removing after the reassignment would leave the old
            // runnable posted and the old listener attached.
            decor.removeCallbacks(rehide)
            focusBack?.let { decor.viewTreeObserver.removeOnWindowFocusChangeListener(it) }
            focusBack = null

            // Below API 31 nothing is installed and the insets listener is cleared. Turning
            // fullscreen off also clears it, so no rehide fires after leaving the player.
            if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                rehide = Runnable { controller.hide(WindowInsetsCompat.Type.systemBars()) }
                ViewCompat.setOnApplyWindowInsetsListener(decor) { v, insets ->
                    if (insets.isVisible(WindowInsetsCompat.Type.systemBars())) {
                        // The pending rehide is dropped before posting again, so repeated inset
                        // passes while the bars are visible push the hide back instead of queueing
                        // several. The bars go away REHIDE_MS (3 s) after the last one.
                        v.removeCallbacks(rehide)
                        v.postDelayed(rehide, REHIDE_MS)
                    }
                    ViewCompat.onApplyWindowInsets(v, insets)
                }
                // Also re-hide after the window regains focus.
                val onFocus = OnWindowFocusChangeListener { hasFocus ->
                    if (hasFocus) { decor.removeCallbacks(rehide); decor.postDelayed(rehide, REHIDE_MS) }
                }
                decor.viewTreeObserver.addOnWindowFocusChangeListener(onFocus)
                focusBack = onFocus
            } else {
                ViewCompat.setOnApplyWindowInsetsListener(decor, null)
            }
        }
    }

    private var rehide = Runnable {}
    private val REHIDE_MS = 3_000L
    private var focusBack: OnWindowFocusChangeListener? = null

    /**
     * Request codes 1451 to 1455 share one result listener and must stay distinct.
     */
    private companion object {
        const val PHOTO_PX = 256
        const val PICK_TEXT = 1451
        const val SAVE_TEXT = 1452
        const val EXTERNAL_PLAY = 1453
        const val PICK_PHOTO = 1454
        const val VPN_CONSENT = 1455
        const val MAX_TEXT = 2 * 1024 * 1024
        const val SAMPLE_W = 96
        const val SAMPLE_H = 54
        const val ALIGN_TIMEOUT_MS = 25_000
        const val ALIGN_MAX_ANSWER = 64 * 1024
        const val ALIGN_CLIP_S = 12.0
        const val ALIGN_MIN_S = 6.0
    }

    /** The pending promise of [openExternal], settled when the player returns; null when none is out. */
    private var external: Promise? = null

    /**
     * Play [url] in any installed video player through the system chooser, passing the headers as a
     * flat [key, value, ...] array, the title, the start position and an optional subtitle URL.
     * Resolves the player's result code, position, duration and end reason as JSON.
     */
    @ReactMethod
    @Throws(JSONException::class)
    fun openExternal(url: String, headersJson: String, title: String, positionMs: Double, subUrl: String, promise: Promise) {
        val activity = ctx.currentActivity ?: run {
            promise.resolve(JSONObject().put("error", "no screen").toString()); return
        }
        val uri = Uri.parse(url)
        if (uri.scheme != "http" && uri.scheme != "https") {
            promise.resolve(JSONObject().put("error", "bad_url").toString()); return
        }
        val headers = try {
            JSONObject(headersJson.takeIf { it.isNotBlank() } ?: "{}")
        } catch (e: Exception) { JSONObject() }
        val headerArray = ArrayList<String>()
        // Headers go out flattened as [key, value, key, value, ...]. A blank or malformed
        // headersJson sends an empty array.
        headers.keys().forEach { key -> headerArray.add(key); headerArray.add(headers.optString(key)) }
        val videoIntent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, if (url.contains(".m3u8", ignoreCase = true)) "application/x-mpegURL" else "video/*")
            .putExtra("title", title)
            .putExtra("headers", headerArray.toTypedArray())
            .putExtra("position", positionMs.toInt())
            .putExtra("return_result", true)
            .putExtra("from_start", positionMs <= 0.0)
        if (subUrl.startsWith("http")) {
            val subUri = Uri.parse(subUrl)
            videoIntent.putExtra("subs", arrayOf<Parcelable>(subUri))
                .putExtra("subs.enable", arrayOf<Parcelable>(subUri))
                .putExtra("subtitles_location", subUrl)
        }
        // Only one external play is tracked. An earlier one still waiting is answered
        // {"error":"replaced"} before this promise takes its place.
        external?.resolve(JSONObject().put("error", "replaced").toString())
        external = promise
        try {
            activity.startActivityForResult(
                Intent.createChooser(videoIntent, title.takeIf { it.isNotBlank() } ?: "Open with"),
                EXTERNAL_PLAY,
            )
            // The bundle is suspended only once a chooser actually launched. Failures clear
            // external so the next result finds nothing to settle.
            BundleManager.setSuspended(true)
        } catch (e: ActivityNotFoundException) {
            external = null
            promise.resolve(JSONObject().put("error", "no_player").toString())
        } catch (e: Exception) {
            external = null
            promise.resolve(JSONObject().put("error", e.javaClass.simpleName).toString())
        }
    }

    private fun playedElsewhere(resultCode: Int, data: Intent?) {
        val waiting = external ?: return
        external = null
        // Players report positions in one of two ways: an int "position" or a long
        // "extra_position". The int form is checked first. Either value is -1 when absent or when
        // no data came back.
        val position = if (data?.hasExtra("position") == true) data.getIntExtra("position", -1).toLong()
            else data?.getLongExtra("extra_position", -1L) ?: -1L
        val duration = if (data?.hasExtra("duration") == true) data.getIntExtra("duration", -1).toLong()
            else data?.getLongExtra("extra_duration", -1L) ?: -1L
        waiting.resolve(
            JSONObject()
                .put("result", resultCode)
                .put("position", position)
                .put("duration", duration)
                .put("end", data?.getStringExtra("end_by") ?: "")
                .toString(),
        )
    }

    /** Ask where to save [text] through the system create dialog; resolves "ok", "cancelled" or "error:...". */
    @ReactMethod
    fun saveTextFile(name: String, mime: String, text: String, promise: Promise) {
        val activity = ctx.currentActivity ?: run {
            promise.resolve("error:no screen"); return
        }
        // One export at a time: a second tap must not orphan the first question's answer.
        saving?.first?.resolve("cancelled")
        // The text stays in memory until the create dialog returns. saved() hands it to the write
        // thread and clears the field.
        saving = Pair(promise, text)
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime.takeIf { it.isNotBlank() } ?: "application/json")
            .putExtra(Intent.EXTRA_TITLE, name)
        try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, SAVE_TEXT)
            BundleManager.setSuspended(true)
        } catch (e: Exception) {
            saving = null
            promise.resolve("error:" + e.javaClass.simpleName)
        }
    }

    private fun saved(resultCode: Int, data: Intent?) {
        val (promise, body) = saving ?: return
        saving = null
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            promise.resolve("cancelled"); return
        }
        Thread {
            try {
                // "wt" truncates, so saving shorter text over an existing file leaves no tail of
                // the old content.
                val stream = ctx.contentResolver.openOutputStream(uri, "wt")
                if (stream == null) { promise.resolve("error:no stream"); return@Thread }
                stream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                promise.resolve("ok")
            } catch (e: Exception) {
                promise.resolve("error:" + e.javaClass.simpleName)
            }
        }.start()
    }

    /**
     * Pick a photo, square-crop and downscale it in the bridge, and hand back a data URL of a
     * 256px JPEG. Returns "" on cancel, "error:..." on failure.
     */
    @ReactMethod
    fun pickPhoto(promise: Promise) {
        val activity = ctx.currentActivity ?: run {
            promise.resolve("error:no screen"); return
        }
        // Never leave the previous dialog's promise unsettled.
        photo?.resolve("")
        photo = promise
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
        try {
            @Suppress("DEPRECATION") activity.startActivityForResult(intent, PICK_PHOTO)
            BundleManager.setSuspended(true)
        } catch (e: Exception) {
            photo = null
            promise.resolve("error:" + e.javaClass.simpleName)
        }
    }

    private fun photoPicked(resultCode: Int, data: Intent?) {
        val promise = photo ?: return
        val uri = data?.data
        photo = null
        if (resultCode != Activity.RESULT_OK || uri == null) {
            promise.resolve(""); return
        }
        Thread {
            val out = try {
                // Any failure, including out-of-memory while decoding, is reported as
                // "error:<class>" rather than left unsettled.
                squareJpeg(uri)
            } catch (t: Throwable) {
                "error:" + t.javaClass.simpleName
            }
            promise.resolve(out)
        }.start()
    }

    private fun squareJpeg(uri: Uri): String {
        val resolver = ctx.contentResolver
        // Decode the bounds first so a 4000px photo never becomes a 4000px bitmap.
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val w = bounds.outWidth
        val h = bounds.outHeight
        // Bounds of zero or less mean the stream was unreadable or not an image, so the second
        // decode is skipped.
        if (w <= 0 || h <= 0) return "error:not an image"

        var sample = 1
        // Doubles the sample size while the halved short edge still reaches PHOTO_PX, so the
        // decoded square is never smaller than the output. For example, 4000x3000 gives sample 8,
        // decoded at about 500x375, and 375 is at least 256.
        while (minOf(w, h) / (sample * 2) >= PHOTO_PX) sample *= 2

        val full = resolver.openInputStream(uri)?.use {
            val opts = BitmapFactory.Options()
            opts.inSampleSize = sample
            BitmapFactory.decodeStream(it, null, opts)
        } ?: return "error:unreadable"

        // Centre-crop to a square, then scale to the final edge once.
        val edge = minOf(full.width, full.height)
        // Centre crop. For a 500x375 bitmap the edge is 375 and the x offset is (500 - 375) / 2 =
        // 62, so the crop starts at (62, 0).
        val square = Bitmap.createBitmap(full, (full.width - edge) / 2, (full.height - edge) / 2, edge, edge)
        val scaled = Bitmap.createScaledBitmap(square, PHOTO_PX, PHOTO_PX, true)

        val buf = ByteArrayOutputStream()
        // JPEG quality 82 at 256x256. The result is a complete data URL, usable directly as an
        // image source.
        scaled.compress(Bitmap.CompressFormat.JPEG, 82, buf)
        return "data:image/jpeg;base64," + Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * The system document picker. Resolves a JSON object with the file's name and text (at most
     * [MAX_TEXT] bytes), "" when cancelled, or a JSON object with an "error" on failure.
     */
    @ReactMethod
    @Throws(JSONException::class)
    fun pickTextFile(promise: Promise) {
        val activity = ctx.currentActivity ?: run {
            promise.resolve(JSONObject().put("error", "no screen").toString()); return
        }
        // An older pick superseded, not hung (same contract as the VPN ask above): a second
        // tap must not strand the first dialog's promise unresolved.
        picking?.resolve("")
        picking = promise
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/*", "application/x-subrip", "application/octet-stream", "application/json"))
        try {
            activity.startActivityForResult(intent, PICK_TEXT)
            BundleManager.setSuspended(true)
        } catch (e: Exception) {
            picking = null
            promise.resolve(JSONObject().put("error", e.javaClass.simpleName).toString())
        }
    }

    private fun readPickedText(module: CytavanDeviceModule, uri: Uri, promise: Promise) {
        try {
            val resolver = module.ctx.contentResolver
            var name = "subtitles"
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                // The file name falls back to "subtitles" when the provider gives none.
                if (it.moveToFirst()) name = it.getString(0) ?: name
            }
            // Text beyond MAX_TEXT bytes is not read. A stream that cannot be opened yields empty
            // text.
            val bytes = resolver.openInputStream(uri)?.use { it.readNBytesCompat(MAX_TEXT) } ?: ByteArray(0)
            promise.resolve(JSONObject().put("name", name).put("text", String(bytes, Charsets.UTF_8)).toString())
        } catch (e: Exception) {
            promise.resolve(JSONObject().put("error", e.javaClass.simpleName).toString())
        }
    }

    private fun InputStream.readNBytesCompat(max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0
        while (total < max) {
            // Each read is limited to what is left of max, so the total never exceeds it. For
            // example, max = 2 MiB (2,097,152 bytes) ends after 256 full 8 KiB reads. An empty
            // stream returns an empty array.
            val n = read(buf, 0, minOf(buf.size, max - total))
            if (n < 0) break
            out.write(buf, 0, n)
            total += n
        }
        return out.toByteArray()
    }

    /** Free memory by killing what nothing needs, and return its measured before/after. */
    @ReactMethod
    fun freeMemory(promise: Promise) {
        Thread({
            try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val before = availableMb(am)
            val pm = ctx.packageManager
            // Spare this app, the system, the home launcher and the input method.
            val spare = mutableSetOf(ctx.packageName, "android", "com.android.systemui")
            pm.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                0,
            )?.activityInfo?.packageName?.let { spare.add(it) }
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                ?.substringBefore('/')?.let { spare.add(it) }

            var killed = 0
            pm.getInstalledApplications(0).forEach { app ->
                if (app.packageName !in spare && !app.packageName.startsWith("com.cytavan.")) {
                    am.killBackgroundProcesses(app.packageName)
                    // killed counts calls made, not processes that were actually running.
                    killed++
                }
            }
            // Clear the in-process cache on the main thread.
            Handler(Looper.getMainLooper()).post { runCatching { CacheCleaner.get().clean() } }
            System.gc()
            // Give the kills a moment before measuring again.
            Thread.sleep(1500)
            val after = availableMb(am)
                promise.resolve(JSONObject().put("beforeMb", before).put("afterMb", after).put("apps", killed).toString())
            } catch (e: Throwable) { promise.reject("free_memory", e.message ?: e.javaClass.simpleName) }
        }, "cytavan-free-memory").start()
    }

    private fun availableMb(am: ActivityManager): Long {
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // Integer division floors. 1,611,661,312 bytes (1537 MiB minus 1) reports as 1536.
        return info.availMem / (1024 * 1024)
    }

    /** Whether ADB debugging is on. */
    @ReactMethod
    fun adbOn(promise: Promise) = promise.resolve(AdbManager.isAdbEnabled(ctx))

    /** The state of each given package, as a JSON object. */
    @ReactMethod
    fun packageStates(packages: ReadableArray, promise: Promise) {
        val names = (0 until packages.size()).mapNotNull { packages.getString(it) }
        Thread({
            try {
                promise.resolve(JSONObject(AdbManager.getPackageStates(ctx, names)).toString())
            } catch (e: Throwable) { promise.reject("pkg_states", e) }
        }, "cytavan-pkg-states").start()
    }

    /**
     * Open the platform's Developer options screen directly. Resolves whether it opened; the
     * bundle is suspended only when a screen actually opened.
     */
    @ReactMethod
    fun openDeveloperSettings(promise: Promise) {
        val opened = runCatching { AdbManager.openDeveloperSettings(ctx) }.getOrDefault(false)
        if (opened) BundleManager.setSuspended(true)
        promise.resolve(opened)
    }

    /** {"totalMb":N,"lowRam":bool}: total RAM and the platform's own low-RAM flag. */
    @ReactMethod
    @Throws(JSONException::class)
    fun memoryInfo(promise: Promise) {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        promise.resolve(
            JSONObject()
                .put("totalMb", mi.totalMem / (1024 * 1024))
                .put("lowRam", am.isLowRamDevice)
                .toString(),
        )
    }

    /**
     * Average colours of the artwork at [url]: downscale it to 30px and average three 10px
     * squares along the diagonal. Resolves a "#rrggbb" list, or null on any failure.
     */
    @ReactMethod
    fun artColours(url: String, promise: Promise) {
        Thread {
            var conn: java.net.HttpURLConnection? = null
            try {
                conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                // Read with a hard cap: a server that ignores content-length must not OOM us.
                val bytes = conn.inputStream.use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(16 * 1024)
                    var total = 0
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        total += n
                        // The cap is checked after each chunk, so the most ever buffered is 8 MiB
                        // plus one 16 KiB read before the throw. The throw resolves null through
                        // the catch below.
                        if (total > 8 * 1024 * 1024) throw java.io.IOException("art over 8 MB")
                    }
                    out.toByteArray()
                }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // Halves while both halved edges stay at least 64. For example, 1000x600 stops at
                // sample 8, about 125x75, which is plenty for a 30x30 average.
                while (bounds.outWidth / (sample * 2) >= 64 && bounds.outHeight / (sample * 2) >= 64) sample *= 2
                val bmp = BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample },
                ) ?: return@Thread promise.resolve(null)
                // The art is scaled to 30x30 regardless of aspect ratio. The three 10x10 blocks at
                // (0,0), (10,10) and (20,20) are the diagonal, and each average divides by n =
                // 100.
                val scaled = Bitmap.createScaledBitmap(bmp, 30, 30, true)
                fun avg(x0: Int, y0: Int): String {
                    var r = 0L; var g = 0L; var b = 0L; var n = 0
                    for (x in x0 until x0 + 10) for (y in y0 until y0 + 10) {
                        val px = scaled.getPixel(x, y)
                        // getPixel returns ARGB. Infix calls bind left to right, so `px shr 16 and
                        // 0xFF` is the red byte, and alpha is ignored.
                        r += px shr 16 and 0xFF; g += px shr 8 and 0xFF; b += px and 0xFF; n++
                    }
                    return String.format("#%02x%02x%02x", r / n, g / n, b / n)
                }
                promise.resolve(
                    com.facebook.react.bridge.Arguments.createArray().apply {
                        pushString(avg(0, 0))
                        pushString(avg(10, 10))
                        pushString(avg(20, 20))
                    },
                )
            } catch (t: Throwable) {
                android.util.Log.w("CytavanDevice", "artColours failed: $t")
                promise.resolve(null)
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    @ReactMethod
    fun audioLevel(promise: Promise) {
        promise.resolve(AudioStats.describeState())
    }

    @ReactMethod
    fun setAudioPassthrough(on: Boolean) {
        AudioStats.passthroughEnabled = on
    }

    /**
     * Sample the video surface under the view with [tag] into a 96x54 bitmap and resolve its
     * per-row and per-column luminance means as JSON, or "" when nothing could be sampled.
     */
    @ReactMethod
    fun frameSample(tag: Int, promise: Promise) {
        val activity = ctx.currentActivity
        if (activity == null) { promise.resolve(""); return }
        activity.runOnUiThread {
            try {
                val manager = UIManagerHelper.getUIManagerForReactTag(ctx, tag) ?: return@runOnUiThread promise.resolve("")
                val view = manager.resolveView(tag) ?: return@runOnUiThread promise.resolve("")
                val surface = findVideoSurface(view) ?: return@runOnUiThread promise.resolve("")
                val bmp = Bitmap.createBitmap(SAMPLE_W, SAMPLE_H, Bitmap.Config.ARGB_8888)
                if (surface is android.view.TextureView) {
                    // getBitmap(bmp) scales the texture into the bitmap's own 96x54 size.
                    // SurfaceView content is not drawn through the view tree, so it needs the
                    // PixelCopy branch below.
                    surface.getBitmap(bmp)
                    promise.resolve(lumaGrid(bmp))
                } else if (surface is android.view.SurfaceView) {
                    val mainHandler = Handler(Looper.getMainLooper())
                    // PixelCopy finishes asynchronously on the main handler. The promise is
                    // settled in the callback, and a copy failure gives "".
                    android.view.PixelCopy.request(
                        surface, bmp,
                        android.view.PixelCopy.OnPixelCopyFinishedListener { result ->
                            promise.resolve(if (result == android.view.PixelCopy.SUCCESS) lumaGrid(bmp) else "")
                        },
                        mainHandler,
                    )
                } else promise.resolve("")
            } catch (e: Exception) {
                promise.resolve("")
            }
        }
    }

    private fun findVideoSurface(v: View): View? {
        // Depth-first in child order. The first SurfaceView or TextureView found wins, including
        // the view itself.
        if (v is android.view.SurfaceView || v is android.view.TextureView) return v
        if (v is android.view.ViewGroup) {
            for (i in 0 until v.childCount) {
                findVideoSurface(v.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    private fun lumaGrid(bmp: Bitmap): String {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        // Per-row and per-column luminance means.
        val rowSums = DoubleArray(h)
        val colSums = DoubleArray(w)
        for (y in 0 until h) for (x in 0 until w) {
            val p = px[y * w + x]
            // BT.601 luma weights. Each pixel adds l / w to its row and l / h to its column, so
            // the sums are already means in 0..255. An all-white frame gives 255 in every row and
            // column.
            val l = (p shr 16 and 0xFF) * 0.299 + (p shr 8 and 0xFF) * 0.587 + (p and 0xFF) * 0.114
            rowSums[y] += l / w
            colSums[x] += l / h
        }
        return JSONObject()
            .put("w", w).put("h", h)
            .put("rows", JSONArray(List(h) { Math.round(rowSums[it]).toInt() }))
            .put("cols", JSONArray(List(w) { Math.round(colSums[it]).toInt() }))
            .toString()
    }

    /**
     * POST the latest captured audio clip (WAV) to [url], which must be https on an allowed host.
     * Resolves the answer JSON with the clip's end and length added, or {error} on any failure.
     */
    @ReactMethod
    fun alignPlayed(url: String, promise: Promise) {
        Thread(
            { promise.resolve(alignPlayedNow(url)) },
            "cytavan-align-played",
        ).start()
    }

    private fun alignPlayedNow(postUrl: String): String {
        fun err(why: String) = JSONObject().put("error", why).toString()
        val url = runCatching { java.net.URL(postUrl) }.getOrNull()
            ?: return err("bad url")
        // The scheme and host are checked before any audio is taken or a connection opened. A URL
        // that fails to parse and one that fails the check both answer "bad url".
        if (url.protocol != "https" ||
            !(url.host.endsWith(".media-one.example") || url.host.endsWith(".media-two.example"))
        ) return err("bad url")
        // A null segment is reported as "not enough audio yet" and nothing is sent. ALIGN_CLIP_S
        // and ALIGN_MIN_S are passed through unchanged.
        val segment = PcmCaptureProcessor.extractSegment(ALIGN_CLIP_S, ALIGN_MIN_S)
            ?: return err("not enough audio yet")
        val conn = url.openConnection() as java.net.HttpURLConnection
        return try {
            conn.connectTimeout = ALIGN_TIMEOUT_MS
            conn.readTimeout = ALIGN_TIMEOUT_MS
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "audio/wav")
            // The WAV size is known up front, so the body goes out with a fixed Content-Length
            // instead of chunked.
            conn.setFixedLengthStreamingMode(segment.data.size)
            conn.outputStream.use { it.write(segment.data) }
            val code = conn.responseCode
            // Error bodies come through errorStream when the code is 400 or above. Any code other
            // than 200, including other 2xx codes, is reported as "align answered <code>". The
            // finally block still disconnects on that early return.
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.use { it.readBytes().take(ALIGN_MAX_ANSWER).toByteArray().toString(Charsets.UTF_8) }
                ?: ""
            if (code != 200) return err("align answered $code")
            // The server's JSON gets the clip's end timestamp and length added. A non-JSON body
            // throws JSONException and is reported by its class name.
            JSONObject(text)
                .put("clipEnd", segment.timestampSeconds)
                .put("clipSeconds", segment.durationSeconds)
                .toString()
        } catch (e: Exception) {
            err(e.javaClass.simpleName)
        } finally {
            conn.disconnect()
        }
    }

    private fun audio(): AudioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @ReactMethod
    @Throws(JSONException::class)
    fun bundleInfo(promise: Promise) {
        promise.resolve(BundleManager.bundleStatus(ctx).toString())
    }

    @ReactMethod
    fun bundleOk() {
        BundleManager.markFirstScreenReached(ctx)
    }

    @ReactMethod
    fun confirmOldStorage() {
        OldStorageMigrator.confirm(ctx)
    }

    @ReactMethod
    fun readOldStorage(promise: Promise) {
        OldStorageMigrator.read(ctx, promise)
    }

    @ReactMethod
    fun decodeCaps(promise: Promise) {
        // Describing codecs may be slow, so it runs on its own thread. A failure answers "".
        Thread {
            val caps = try {
                CodecSupport.getCodecsString()
            } catch (e: Throwable) {
                ""
            }
            promise.resolve(caps)
        }.start()
    }

    @ReactMethod
    fun frameRateState(promise: Promise) {
        promise.resolve(RefreshRateSwitcher.describeState())
    }

    @ReactMethod
    fun setFrameRateMatch(on: Boolean) {
        RefreshRateSwitcher.setEnabled(on)
        // Turning matching off also restores the default rate at once, not only on the next
        // change.
        if (!on) RefreshRateSwitcher.restoreDefault()
    }

    /** The window's brightness override, or -1 when there is none or no window. */
    @ReactMethod
    fun getBrightness(promise: Promise) {
        // Unset attributes already hold -1 (no override). -1 is also returned when there is no
        // activity.
        val level = ctx.currentActivity?.window?.attributes?.screenBrightness?.toDouble() ?: -1.0
        promise.resolve(level)
    }

    /** A negative level hands brightness back to the system; others are clamped to 0.01..1. */
    @ReactMethod
    fun setBrightness(level: Double) {
        val activity = ctx.currentActivity ?: return
        activity.runOnUiThread {
            val attributes = activity.window.attributes
            // Negative levels become -1, the no-override value. Others are clamped: 0 becomes 0.01
            // and 1.7 becomes 1.0.
            attributes.screenBrightness = if (level < 0.0) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else level.toFloat().coerceIn(0.01f, 1.0f)
            activity.window.attributes = attributes
        }
    }

    @ReactMethod
    fun getVolume(promise: Promise) {
        val manager = audio()
        promise.resolve(
            manager.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() /
                manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
        )
    }

    @ReactMethod
    fun setVolume(level: Double) {
        val manager = audio()
        val max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The level is clamped to 0..1 and then rounded: 0.5 at max 15 is 7.5, which rounds to 8.
        // Flags 0 means no volume UI is shown.
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(level.coerceIn(0.0, 1.0) * max).toInt(), 0)
    }

    /** Sign in with Google through the credential manager; resolves a JSON answer. */
    @ReactMethod
    fun googleIdToken(webClientId: String, promise: Promise) {
        val activity = ctx.currentActivity ?: run {
            promise.resolve(JSONObject().put("error", "no screen").toString()); return
        }
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(GetSignInWithGoogleOption.Builder(webClientId).build())
            .build()
        // getCredential suspends and shows UI, so it runs in a main-thread coroutine. A user
        // cancel arrives as an exception and is reported by its class name.
        CoroutineScope(Dispatchers.Main).launch {
            val answer = try {
                val result = CredentialManager.create(activity).getCredential(activity, request)
                val token = GoogleIdTokenCredential.createFrom(result.credential.data).idToken
                JSONObject().put("idToken", token).toString()
            } catch (e: Exception) {
                JSONObject().put("error", e.javaClass.simpleName).toString()
            }
            promise.resolve(answer)
        }
    }

    /** Display names of the language [codes] in the [ui] language, as a JSON object; "{}" on failure. */
    @ReactMethod
    fun languageNames(codes: ReadableArray, ui: String, promise: Promise) {
        try {
            val locale = Locale.forLanguageTag(ui)
            val names = JSONObject()
            for (i in 0 until codes.size()) {
                val code = codes.getString(i) ?: continue
                var display = Locale(code).getDisplayLanguage(locale)
                // Skip languages the platform cannot name (it echoes the code back).
                if (display.isNotBlank() && !display.equals(code, ignoreCase = true)) {
                    if (display.isNotEmpty()) {
                        // Only the first character is title-cased, using the rules of the ui
                        // locale.
                        display = display[0].titlecase(locale) + display.substring(1)
                    }
                    names.put(code, display)
                }
            }
            promise.resolve(names.toString())
        } catch (e: Throwable) {
            promise.resolve("{}")
        }
    }

    /** Send the app to the background, finishing the activity when that is refused. */
    @ReactMethod
    fun leaveApp(promise: Promise) {
        val activity = ctx.currentActivity ?: run { promise.resolve(false); return }
        activity.runOnUiThread {
            // moveTaskToBack(true) works from any activity in the task. When it refuses, the exit
            // is recorded and the activity finishes instead. The promise reports which path ran.
            val moved = activity.moveTaskToBack(true)
            if (!moved) {
                OfflineEvents.filterAndRecord("app.exit_fallback", "move_task_to_back_false")
                activity.finish()
            }
            promise.resolve(moved)
        }
    }

    @ReactMethod
    fun nightModeSupported(promise: Promise) {
        promise.resolve(PlayerAudioEffects.isNightModeSupported())
    }

    @ReactMethod
    fun setNightMode(on: Boolean, promise: Promise) {
        PlayerAudioEffects.setNightMode(on)
        PlayerAudioEffects.apply()
        promise.resolve(PlayerAudioEffects.isNightModeSupported())
    }

    @ReactMethod
    fun setBoost(gain: Double) {
        PlayerAudioEffects.setBoostGain(gain)
        PlayerAudioEffects.apply()
    }

    /** Open a YouTube video in the first YouTube app that takes it, else in whatever handles the link. */
    @ReactMethod
    fun openYouTube(key: String) {
        val activity = ctx.currentActivity ?: return
        val uri = Uri.parse("https://www.youtube.com/watch?v=$key")
        for (pkg in listOf("com.amazon.firetv.youtube", "com.google.android.youtube.tv", "com.google.android.youtube")) {
            try {
                // setPackage makes startActivity throw when that package is not installed. That
                // moves the loop to the next app in the order given.
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(pkg))
                return
            } catch (e: ActivityNotFoundException) {
                // not installed; try the next one
            }
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Throwable) {
            // nothing can open it
        }
    }

    @ReactMethod
    fun playbackStats(promise: Promise) {
        // The player registry is read on the main thread, and the promise is settled from there.
        Handler(Looper.getMainLooper()).post { promise.resolve(PlayerRegistry.getStatsJson()) }
    }

    @ReactMethod
    fun retryInPlace(promise: Promise) {
        Handler(Looper.getMainLooper()).post {
            var retried = false
            try {
                // Any exception from the retry answers false.
                retried = PlayerRegistry.recoverInPlace()
            } catch (e: Exception) {
                // answer false
            }
            promise.resolve(retried)
        }
    }

    /** [size] random bytes (1..1024) from SecureRandom, base64. */
    @ReactMethod
    fun randomBytes(size: Int, promise: Promise) {
        // Only 1..1024 bytes are served. 32 bytes give a 44-character base64 string, and any other
        // size is rejected with the size as the message.
        if (size in 1..1024) {
            val bytes = ByteArray(size)
            SecureRandom().nextBytes(bytes)
            promise.resolve(Base64.encodeToString(bytes, Base64.NO_WRAP))
            return
        }
        promise.reject("bad_size", size.toString())
    }

    @ReactMethod
    @Throws(JSONException::class)
    fun setShareConsent(yes: Boolean, promise: Promise) {
        ConsentManager.setConsent(ctx, yes)
        promise.resolve(ShareService.state(ctx).toString())
    }

    @ReactMethod
    @Throws(JSONException::class)
    fun shareState(promise: Promise) {
        promise.resolve(ShareService.state(ctx).toString())
    }

    /** Apply a subtitle style given as JSON on the main thread; malformed JSON is ignored. */
    @ReactMethod
    fun setSubStyle(json: String) {
        val style = try {
            JSONObject(json)
        } catch (e: Exception) {
            return
        }
        // The JSON is parsed on the calling thread, so malformed input returns before anything is
        // posted to the main thread.
        Handler(Looper.getMainLooper()).post { com.brentvatne.exoplayer.m_2.m.d(style) }
    }

    @ReactMethod
    fun takeCrashes(promise: Promise) {
        try {
            promise.resolve(CrashReporter.takeCrashes(ctx))
        } catch (e: Throwable) {
            // A failure still answers with a JSON array string, so the caller always gets
            // parseable output.
            promise.resolve("[]")
        }
    }

    @ReactMethod
    fun watchNextSync(json: String, promise: Promise) {
        // The sync runs on its own thread. A failure answers "error:<class>".
        Thread {
            val result = try {
                WatchNextWriter.sync(ctx, json)
            } catch (e: Throwable) {
                "error:" + e.javaClass.simpleName
            }
            promise.resolve(result)
        }.start()
    }
}

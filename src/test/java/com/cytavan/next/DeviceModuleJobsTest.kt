/*
 * Exercises the JS-facing jobs of CytavanDeviceModule under Robolectric. Each job is called with a
 * TestPromise and checked through the value it resolves with or its rejection code. Process-wide
 * state the module reads is saved when each test instance is built and put back in reset, so tests
 * can overwrite it freely: pointer URLs, the device token, the DoH endpoint, the ADB host and
 * port, bundle suspension and the VPN shadow. Jobs that need a screen start activities for a
 * result, and answer() plays the platform's reply into the React context. Modules built on a
 * context without an activity cover the no-screen paths. Process exits are caught through a
 * SecurityManager, and relaunches are seen through the alarm the module schedules.
 */
@file:Suppress("DEPRECATION")

package com.cytavan.next

import android.app.Activity
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager.LayoutParams
import adbd.StubAdbDaemon
import app.diagnostics.DohResolver
import androidx.core.content.FileProvider
import app.embed.BundleManager
import app.embed.SportsModuleLoader
import com.cytavan.app.runtime.RuntimeConfig
import com.cytavan.next.testing.Js
import com.cytavan.next.testing.TestPromise
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.defaults.DefaultReactHost
import java.io.File
import java.security.Permission
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/** CytavanDevice's jobs as JS calls them: the app's package on a React context, a Promise of the tests' own. */
@RunWith(RobolectricTestRunner::class)
class DeviceModuleJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val ctx = Js.context(activity)
    private val device = Js.module<CytavanDeviceModule>(ctx, "CytavanDevice")
    /**
     * Globals the tests overwrite, captured per test instance so reset can restore them.
     */
    private val urls = SportsModuleLoader.pointerUrls
    private val token = RuntimeConfig.deviceToken
    private val doh = DohResolver.endpoint
    /**
     * Serves pointer files and APK bodies; shut down in reset.
     */
    private val server = MockWebServer()
    private val adbHost = AdbManager.host
    private val adbPort = AdbManager.port
    /**
     * Stub daemons started by adbd(), closed in reset.
     */
    private val daemons = mutableListOf<StubAdbDaemon>()

    @Before fun setUp() {
        DohResolver.endpoint = "" // the app's client asks DoH about loopback hosts: none here
        // FileProvider keeps each authority's roots in a static map, stale once the next test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Suspension is process-wide, and openDeveloperSettings turns it on, so each test starts
        // with it off.
        BundleManager.setSuspended(false)
    }

    @After fun reset() {
        SportsModuleLoader.pointerUrls = urls; RuntimeConfig.deviceToken = token; ShadowVpnService.reset(); server.shutdown()
        // The module's ADB connection is dropped before host and port are restored, so the next
        // test connects afresh to whatever it sets.
        AdbManager.disconnect(app); AdbManager.host = adbHost; AdbManager.port = adbPort; daemons.forEach { it.close() }
        BundleManager.setSuspended(false); DohResolver.endpoint = doh
    }

    /**
     * Creates a promise, hands it to the job and returns it, so the caller can await the outcome.
     */
    private fun call(f: (TestPromise) -> Unit) = TestPromise().also(f)
    /**
     * For jobs that resolve with a JSON object encoded as a string.
     */
    private fun json(p: TestPromise) = JSONObject(p.await() as String)
    /**
     * Waits for the outcome, then reads the rejection code.
     */
    private fun code(p: TestPromise) = p.also { it.await() }.code

    /** Waits, running the main looper, until [done]. */
    private fun until(done: () -> Boolean) {
        // Ten-second deadline. Each round runs posted main-thread work, then sleeps 10 ms so
        // background threads can make progress.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; ShadowLooper.idleMainLooper(); Thread.sleep(10) }
    }

    /** The platform answers the screen last started for a result. */
    private fun answer(result: Int, data: Intent? = null): Intent {
        // The most recent startActivityForResult from the activity. Its request code routes the
        // result back to the module that asked.
        val started = shadowOf(activity).nextStartedActivityForResult
        ctx.onActivityResult(activity, started.requestCode, result, data)
        return started.intent
    }

    /**
     * A document a picker hands back: named by the app's own FileProvider (cache/updates), its bytes from the resolver
     * (the provider's own descriptors can't close on this JVM without java.io opened to Robolectric).
     */
    private fun shared(name: String, bytes: ByteArray): Uri {
        // Written under cache/updates, the directory the doc comment names, with parent
        // directories created first.
        val f = File(app.cacheDir, "updates/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(app, "com.cytavan.next.updates", f)
            .also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { f.inputStream() } }
    }

    /** Runs [f] with process exit refused; true when it tried to exit. */
    private fun exits(f: () -> Unit): Boolean {
        // checkPermission is left open so that setSecurityManager(null) in the finally block and
        // all other checks still pass; only checkExit refuses.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit")
        })
        // System.exit surfaces as a SecurityException and reads as true; any other exception from
        // f propagates.
        return try { f(); false } catch (e: SecurityException) { true } finally { System.setSecurityManager(null) }
    }

    /**
     * The PendingIntent of the next scheduled alarm, unwrapped to the intent it would start; null
     * when nothing is scheduled.
     */
    private fun relaunchAlarm(): Intent? = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        ?.let { shadowOf(it.operation).savedIntent }

    @Test fun requestVpnConsent() {
        // A null prepare result means consent is already held, so the job resolves true without
        // showing anything.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, call { device.requestVpnConsent(it) }.await())
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        val asked = call { device.requestVpnConsent(it) }
        // The consent screen is launched with the intent prepare returned, and RESULT_OK resolves
        // the job with true.
        assertEquals("android.net.vpn.SETUP_VPN", answer(Activity.RESULT_OK).action)
        assertEquals(true, asked.await())
    }

    @Test fun requestVpnConsentDeclinedOrSuperseded() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        val first = call { device.requestVpnConsent(it) }
        // The second ask settles the first with false before any answer comes.
        val second = call { device.requestVpnConsent(it) }
        assertEquals(false, first.await())
        // A cancelled consent screen resolves with false, not with an error.
        answer(Activity.RESULT_CANCELED)
        assertEquals(false, second.await())
        // Context with no activity: with consent still needed, the job rejects instead of
        // resolving.
        val bare = Js.module<CytavanDeviceModule>(Js.context(), "CytavanDevice")
        assertEquals("no_screen", code(call { bare.requestVpnConsent(it) }))
    }

    @Test fun deviceToken() {
        RuntimeConfig.deviceToken = "tok-1"
        assertEquals("tok-1", call { device.deviceToken(it) }.await())
    }

    /** A build without a token answers the one cached from an earlier build, else "". */
    @Test fun deviceTokenCachedOrEmpty() {
        // No token and nothing cached yet: the job resolves with an empty string.
        RuntimeConfig.deviceToken = null
        assertEquals("", call { device.deviceToken(it) }.await())
        RuntimeConfig.deviceToken = "tok-1"
        // This call stores tok-1 as the cached token.
        call { device.deviceToken(it) }.await()
        // An empty token counts as missing, so the cached tok-1 comes back.
        RuntimeConfig.deviceToken = ""
        assertEquals("tok-1", call { device.deviceToken(it) }.await())
    }

    @Test fun restart() {
        // true means the module called System.exit.
        assertTrue(exits { device.restart() })
        // Before exiting, the module schedules an alarm that relaunches MainActivity in a cleared
        // task.
        val relaunch = relaunchAlarm()!!
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The current screen is finished as well.
        assertTrue(activity.isFinishing)
    }

    /**
     * RecordingHost stands in for the React host, so reload can run without the native engine.
     */
    @Test @Config(shadows = [RecordingHost::class]) fun reload() {
        // The reload runs on the main thread, hence the idle before checking.
        device.reload("cytavan://title/7")
        ShadowLooper.idleMainLooper()
        // The deep link is put on the activity's intent, aimed at MainActivity, where the reloaded
        // JS can read it.
        assertEquals("cytavan://title/7", activity.intent.dataString)
        assertEquals(MainActivity::class.java.name, activity.intent.component!!.className)
        // The reason string handed to the host's reload.
        assertEquals(listOf("cytavan reload"), RecordingHost.reloads)
        // A reload with a screen schedules no relaunch.
        assertEquals(null, relaunchAlarm())
        // No screen: the whole app restarts instead.
        val bare = Js.module<CytavanDeviceModule>(Js.context(), "CytavanDevice")
        assertTrue(exits { bare.reload("") })
        assertNotNull(relaunchAlarm())
    }

    @Test fun ecdhNewAndDerive() {
        // Each ecdhNew keeps a private key under an id and resolves with that id and the public
        // key in Base64.
        val a = call { device.ecdhNew(it) }.await() as ReadableMap
        val b = call { device.ecdhNew(it) }.await() as ReadableMap
        // Each side derives with its own id and the other side's public key; both must reach the
        // same 32-byte secret.
        val ab = call { device.ecdhDerive(a.getString("id")!!, b.getString("public")!!, it) }.await() as String
        val ba = call { device.ecdhDerive(b.getString("id")!!, a.getString("public")!!, it) }.await()
        assertEquals(32, Base64.decode(ab, 0).size)
        assertEquals(ab, ba)
    }

    @Test fun ecdhDeriveRejectsBadKeys() {
        // Makes a fresh key pair on every call, because one derive uses up an id.
        fun derive(theirs: String): String? {
            val id = (call { device.ecdhNew(it) }.await() as ReadableMap).getString("id")!!
            return code(call { device.ecdhDerive(id, theirs, it) })
        }
        val ours = (call { device.ecdhNew(it) }.await() as ReadableMap)
        // A 33-byte key is refused for its shape before any key agreement is tried.
        assertEquals("ecdh_bad_key", derive(Base64.encodeToString(ByteArray(33) { 2 }, 0)))
        // A 65-byte key passes the shape check, but the key agreement itself fails.
        assertEquals("ecdh_failed", derive(Base64.encodeToString(byteArrayOf(4) + ByteArray(64) { 1 }, 0)))
        // An id works once, even after a failure.
        val used = (call { device.ecdhNew(it) }.await() as ReadableMap).getString("id")!!
        // The outcome is ignored; the call only spends the id.
        call { device.ecdhDerive(used, "AAAA", it) }.await()
        // Even with a valid public key, the spent id is no longer known.
        assertEquals("ecdh_unknown", code(call { device.ecdhDerive(used, ours.getString("public")!!, it) }))
    }

    @Test fun writeCacheFile() {
        // The job writes into the cache directory and resolves with a URI whose path is that file.
        val uri = Uri.parse(call { device.writeCacheFile("subs.vtt", "WEBVTT", it) }.await() as String)
        assertEquals("WEBVTT", File(uri.path!!).readText())
        assertEquals(File(app.cacheDir, "subs.vtt").path, uri.path)
        // A parent step, a slash, an empty name and a name of 81 characters are each refused with
        // bad_name.
        for (bad in listOf("../x", "a/b", "", "x".repeat(81)))
            assertEquals(bad, "bad_name", code(call { device.writeCacheFile(bad, "t", it) }))
    }

    private fun pointer(body: String) {
        // Each fetch consumes one queued response, so every job that reads the pointer needs its
        // own.
        server.enqueue(MockResponse().setBody(body))
        SportsModuleLoader.pointerUrls = listOf(server.url("/pointer.json").toString())
    }

    @Test fun updateOffer() {
        // required and rollout are passed through. build is true because builds has an entry for
        // this package.
        pointer("""{"update":{"version":"2.0","required":"1.5","rollout":30,"builds":{"com.cytavan.next":"x.apk"}}}""")
        val offer = json(call { device.updateOffer(it) })
        assertEquals("2.0", offer.getString("offered"))
        assertEquals("1.5", offer.getString("required"))
        assertEquals(30, offer.getInt("rollout"))
        assertTrue(offer.getBoolean("build"))
        // The version of the installed test build.
        assertEquals("1.0", offer.getString("installed"))
        pointer("""{"next":{"version":"9"}}""")
        // A pointer without an update block resolves with an empty string.
        assertEquals("", call { device.updateOffer(it) }.await())
    }

    /**
     * Waits until the job's dialog, shown via the main looper, is on screen.
     */
    private fun dialog(): android.app.AlertDialog { until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }; return ShadowAlertDialog.getLatestAlertDialog() }

    @Test fun startUpdate() {
        // Here the build for this package is an object holding an APK URL on the same mock server.
        val offer = """{"update":{"version":"2.0","builds":{"com.cytavan.next":{"url":"${server.url("/app.apk")}"}}}}"""
        pointer(offer)
        val declined = call { device.startUpdate(it) }
        // The message names the offered version; -2 is DialogInterface.BUTTON_NEGATIVE.
        dialog().run { assertTrue("${shadowOf(this).message}".contains("2.0")); getButton(-2).performClick() }
        assertEquals("declined", json(declined).getString("result"))
        // Cleared so that dialog() waits for the second dialog instead of finding the first.
        ShadowAlertDialog.reset()
        pointer(offer)
        // Queued after the pointer, so the download receives this body.
        server.enqueue(MockResponse().setBody("APK"))
        val accepted = call { device.startUpdate(it) }
        // -1 is DialogInterface.BUTTON_POSITIVE; accepting downloads the APK and starts the
        // installer.
        dialog().getButton(-1).performClick()
        assertEquals("accepted", json(accepted).getString("result"))
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI whose bytes are the downloaded body.
        assertEquals("APK", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
    }

    @Test fun setFullscreen() {
        device.setFullscreen(true)
        ShadowLooper.idleMainLooper()
        // Fullscreen locks the screen to sensor landscape and draws into the display cutout.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.window.attributes.layoutInDisplayCutoutMode)
        // Set by hand, to check that leaving fullscreen also clears any brightness override.
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = 0.3f }
        // Leaving fullscreen restores user rotation, default cutout handling and system
        // brightness.
        device.setFullscreen(false)
        ShadowLooper.idleMainLooper()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, activity.window.attributes.layoutInDisplayCutoutMode)
        assertEquals(LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
    }

    @Test fun openExternal() {
        // Arguments: the URL, headers as a JSON object, a title, a start position, and one more
        // string left empty.
        val p = call { device.openExternal("https://cdn.test/a.m3u8", """{"Referer":"r"}""", "Film", 5000.0, "", it) }
        // The activity started for a result is a chooser wrapping the play intent; the extras
        // stand for a player's reply.
        val chooser = answer(Activity.RESULT_OK, Intent().putExtra("position", 4200).putExtra("duration", 9000).putExtra("end_by", "user"))
        val play = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://cdn.test/a.m3u8", play.dataString)
        // The MIME type follows from the .m3u8 extension.
        assertEquals("application/x-mpegURL", play.type)
        // Headers are flattened into alternating name and value entries.
        assertEquals(listOf("Referer", "r"), play.getStringArrayExtra("headers")!!.toList())
        // result is the activity result code (-1 is RESULT_OK), and end is taken from the end_by
        // extra.
        assertEquals("""{"result":-1,"position":4200,"duration":9000,"end":"user"}""", p.await())
    }

    @Test fun openExternalRules() {
        // Only http and https play; a file URL resolves at once with an error object.
        assertEquals("bad_url", json(call { device.openExternal("file:///x", "", "", 0.0, "", it) }).getString("error"))
        // Headers that are not JSON do not stop the job: it stays pending.
        val first = call { device.openExternal("http://cdn.test/a.mp4", "not json", "", 0.0, "", it) }
        val second = call { device.openExternal("http://cdn.test/b.mp4", "", "", 0.0, "", it) }
        // The second request settles the first with replaced.
        assertEquals("replaced", json(first).getString("error"))
        // Answered by request code directly. The position is also read from extra_position as a
        // long, and a missing duration is reported as -1.
        ctx.onActivityResult(activity, 1453, Activity.RESULT_CANCELED, Intent().putExtra("extra_position", 77L))
        val back = json(second)
        assertEquals(77, back.getInt("position")); assertEquals(-1, back.getInt("duration"))
    }

    @Test fun saveTextFile() {
        val p = call { device.saveTextFile("notes.json", "", """{"a":1}""", it) }
        val target = Uri.parse("content://docs.test/notes.json")
        // Registered before the answer, so the write after the user picks the document lands in
        // this stream.
        val written = java.io.ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(target, it) }
        val asked = answer(Activity.RESULT_OK, Intent().setData(target))
        // The save dialog is a create-document request titled with the suggested name.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        assertEquals("notes.json", asked.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("ok", p.await())
        assertEquals("""{"a":1}""", written.toString())
    }

    /**
     * A solid-colour PNG of w by h pixels.
     */
    private fun png(w: Int, h: Int) = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(-0xff0100) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test fun pickPhoto() {
        val p = call { device.pickPhoto(it) }
        // The picker asks for any image type.
        assertEquals("image/*", answer(Activity.RESULT_OK, Intent().setData(shared("p.png", png(900, 600)))).type)
        val url = p.await() as String
        assertTrue(url, url.startsWith("data:image/jpeg;base64,"))
        val jpeg = Base64.decode(url.substringAfter(','), 0)
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The 900×600 picture comes back as a 256×256 JPEG data URL.
        assertEquals(256, bmp.width); assertEquals(256, bmp.height)
    }

    @Test fun pickTextFile() {
        val p = call { device.pickTextFile(it) }
        answer(Activity.RESULT_OK, Intent().setData(shared("film.srt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n".toByteArray())))
        val picked = json(p)
        // The name is the picked document's display name, not taken from the URI.
        assertEquals("film.srt", picked.getString("name"))
        assertTrue(picked.getString("text").endsWith("Hi\n"))
    }

    /** Each dialog: a second ask answers the first, a cancel (or no document) answers "" / "cancelled". */
    @Test fun pickersCancelAndSupersede() {
        val text1 = call { device.pickTextFile(it) }
        val text2 = call { device.pickTextFile(it) }
        assertEquals("", text1.await())
        ctx.onActivityResult(activity, 1451, Activity.RESULT_CANCELED, null)
        assertEquals("", text2.await())
        val photo1 = call { device.pickPhoto(it) }
        val photo2 = call { device.pickPhoto(it) }
        assertEquals("", photo1.await())
        ctx.onActivityResult(activity, 1454, Activity.RESULT_OK, null)
        assertEquals("", photo2.await())
        val save1 = call { device.saveTextFile("a", "", "t", it) }
        val save2 = call { device.saveTextFile("a", "", "t", it) }
        assertEquals("cancelled", save1.await())
        ctx.onActivityResult(activity, 1452, Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", save2.await())
    }

    /** A stand-in adbd on loopback holding [packages]; AdbManager pointed at it. */
    private fun adbd(vararg packages: Pair<String, String>) = StubAdbDaemon(0, mapOf(*packages))
        .also { daemons += it; AdbManager.host = "127.0.0.1"; AdbManager.port = it.port }
    /**
     * Writes the global ADB_ENABLED setting, which adbOn and deepClean check.
     */
    private fun adb(on: Boolean) = Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, if (on) 1 else 0)
    private fun names(vararg n: String) = JavaOnlyArray.of(*n)
    /**
     * Package states as a JSON object keyed by package name.
     */
    private fun states(vararg n: String) = json(call { device.packageStates(names(*n), it) })

    @Test fun deepCleanAndPackageStates() {
        // The daemon knows one package, and it is enabled.
        adbd("com.vendor.ads" to "enabled")
        // deepClean needs ADB on and VPN consent held; deepCleanRefusals covers each refusal.
        adb(true); ShadowVpnService.setPrepareResult(null)
        assertEquals(true, call { device.adbOn(it) }.await())
        // false disables the listed packages; each one gets an entry with an ok flag.
        val off = json(call { device.deepClean(names("com.vendor.ads"), false, it) })
        assertTrue(off.getJSONObject("com.vendor.ads").getBoolean("ok"))
        // A package the daemon does not list is reported as not_installed.
        states("com.vendor.ads", "gone").run { assertEquals("disabled", get("com.vendor.ads")); assertEquals("not_installed", get("gone")) }
        // true puts the packages back to enabled.
        json(call { device.deepClean(names("com.vendor.ads"), true, it) })
        assertEquals("enabled", states("com.vendor.ads").get("com.vendor.ads"))
    }

    @Test fun deepCleanDone() {
        adbd("com.vendor.ads" to "enabled")
        assertEquals("enabled", states("com.vendor.ads").get("com.vendor.ads"))
        device.deepCleanDone()
        // The first daemon stays up: only a closed connection makes the next call reach the second.
        adbd("com.vendor.ads" to "disabled-user")
        // The daemon's disabled-user is reported as disabled; until() allows time for the
        // reconnect.
        until { states("com.vendor.ads").get("com.vendor.ads") == "disabled" }
    }

    @Test fun deepCleanRefusals() {
        val ads = names("com.vendor.ads")
        // ADB_ENABLED is unset in this test, so adbOn answers false.
        assertEquals(false, call { device.adbOn(it) }.await())
        assertEquals("adb_off", code(call { device.deepClean(ads, false, it) }))
        adb(true)
        // The checks run in order: ADB first, then VPN consent.
        assertEquals("vpn_consent_needed", code(call { device.deepClean(ads, false, it) }))
        ShadowVpnService.setPrepareResult(null)
        // Opening and closing a server socket yields a local port with nothing listening on it.
        AdbManager.host = "127.0.0.1"; AdbManager.port = java.net.ServerSocket(0).use { it.localPort }
        val refused = call { device.deepClean(ads, false, it) }.also { it.await() }
        assertEquals("adb_refused", refused.code)
        // The rejection message carries the cause chain, each cause after "<-".
        assertTrue(refused.message, refused.message!!.contains("<- java.net.ConnectException"))
        // packageStates rejects with its own code when the daemon cannot be reached.
        assertEquals("pkg_states", code(call { device.packageStates(ads, it) }))
    }

    @Test fun openDeveloperSettings() {
        // No activity handles the developer settings action yet, so the job answers false and
        // leaves bundles running.
        assertEquals(false, call { device.openDeveloperSettings(it) }.await())
        assertFalse(BundleManager.isSuspended())
        val screen = ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings")
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(screen)
            addIntentFilterForActivity(screen, IntentFilter(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // Once a settings screen resolves, it is started and bundle work is suspended.
        assertEquals(true, call { device.openDeveloperSettings(it) }.await())
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertTrue(BundleManager.isSuspended())
    }

    /** Dialogs need a screen: without an activity each answers at once. */
    @Test fun noScreen() {
        val bare = Js.module<CytavanDeviceModule>(Js.context(), "CytavanDevice")
        assertEquals("no screen", json(call { bare.startUpdate(it) }).getString("error"))
        assertEquals("no screen", json(call { bare.openExternal("https://a.test/v", "", "", 0.0, "", it) }).getString("error"))
        assertEquals("no screen", json(call { bare.pickTextFile(it) }).getString("error"))
        assertEquals("error:no screen", call { bare.pickPhoto(it) }.await())
        assertEquals("error:no screen", call { bare.saveTextFile("a", "", "t", it) }.await())
    }

    /** React Native's host needs its native engine: on the JVM, one that only records reloads. */
    @Implements(DefaultReactHost::class)
    class RecordingHost {
        companion object {
            /**
             * Reload reasons in call order, shared by every test that uses this shadow.
             */
            val reloads = mutableListOf<String>()

            @JvmStatic @Implementation
            fun getDefaultReactHost(context: android.content.Context, host: ReactNativeHost): ReactHost =
                java.lang.reflect.Proxy.newProxyInstance(ReactHost::class.java.classLoader, arrayOf(ReactHost::class.java)) { _, m, a ->
                    if (m.name == "reload") reloads += a[0] as String
                    null
                } as ReactHost
        }
    }
}

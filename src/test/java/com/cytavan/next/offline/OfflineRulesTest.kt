/*
 * Checks the offline rules one at a time: what add reports when the server cannot be reached, and
 * how both services behave when a foreground start is refused. It also covers how ExportQueue
 * orders, retries and gives up on jobs, and the pure helpers for MIME sniffing, export names and
 * error text. resetOffline clears static state after each test.
 */
package com.cytavan.next.offline

import android.app.Activity
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Service
import androidx.media3.exoplayer.offline.DownloadService
import com.cytavan.next.testing.Js
import com.cytavan.next.testing.TestPromise
import androidx.media3.transformer.ExportException
import java.io.EOFException
import java.io.IOException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules and error paths the CytavanOffline jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class OfflineRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun reset() = resetOffline()

    @Test fun addFailures() {
        Js.events.clear()
        val m = Js.module<OfflineModule>(Js.context(), "CytavanOffline")
        m.add("http://127.0.0.1:1/title", null, "{}") // nothing listens there
        // Both failure events must arrive, in this order, and no service may be started.
        val names = until { jsEvents().map { it.substringBefore(" ") }.takeIf { it.size == 2 } }
        assertEquals(listOf("offline.type_probe_failed", "offline.prepare_failed"), names)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun foregroundRefused() {
        Js.events.clear()
        val ctx = Js.context()
        val m = Js.module<OfflineModule>(ctx, "CytavanOffline")
        val refused = ForegroundServiceStartNotAllowedException("app in background")
        val resume = DownloadService.buildResumeDownloadsIntent(app, CytavanDownloadService::class.java, true)
        val dl = Robolectric.buildService(CytavanDownloadService::class.java, resume)
        // startForeground throws the refusal, as it does where a foreground start from the
        // background is forbidden.
        shadowOf(dl.get()).setThrowInStartForeground(refused)
        dl.create().startCommand(0, 1)
        assertEquals(Service.START_NOT_STICKY, dl.get().onStartCommand(resume, 0, 2)) // later starts stop at once
        m.export("http://h/t", "{}", TestPromise())
        val ex = Robolectric.buildService(CytavanExportService::class.java, until { shadowOf(app).nextStartedService })
        shadowOf(ex.get()).setThrowInStartForeground(refused)
        ex.create().startCommand(0, 1)
        assertTrue(shadowOf(dl.get()).isStoppedBySelf && shadowOf(ex.get()).isStoppedBySelf)
        // The download service reports "start"; the export service reports the exception's simple
        // name.
        assertEquals(listOf("offline.download_fgs_refused start", "offline.export_fgs_refused ForegroundServiceStartNotAllowedException"), jsEvents())
        ctx.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get()) // the export waits for the next launch
        assertEquals(CytavanExportService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun exportQueue() {
        // a record that lost its URL is dropped, not run
        app.getSharedPreferences("cytavan-export-jobs", 0).edit().putString("jobs", """[{"state":"running"}]""").commit()
        assertNull(ExportQueue.nextJob(app))
        ExportQueue.enqueue(app, "a", null)
        // The pause keeps a and b apart in enqueue time, which nextJob orders by.
        Thread.sleep(2)
        val b = ExportQueue.enqueue(app, "b", JSONObject())
        assertEquals("a", ExportQueue.nextJob(app)!!.url)
        b.state = "running"
        b.attempts = 3 // three runs that took the process down
        ExportQueue.update(app, b)
        // A running job is picked before the older queued one.
        assertEquals("b", ExportQueue.nextJob(app)!!.url)
        // Enqueuing a url whose job is running returns that job unchanged.
        assertEquals("running", ExportQueue.enqueue(app, "b", null).state)
        // Started with no intent, it works through the queue and stops itself.
        val svc = Robolectric.buildService(CytavanExportService::class.java).create().startCommand(0, 1)
        until { shadowOf(svc.get()).isStoppedBySelf.takeIf { it } }
        val (a2, b2) = listOf("a", "b").map { ExportQueue.getJob(app, it)!! }
        assertEquals(listOf("failed", 1, "not downloaded"), listOf(a2.state, a2.attempts, a2.error))
        // b has already run three times without finishing, so it is given up instead of run again.
        assertEquals(listOf("failed", "Saving as a file stopped the app 3 times — gave up"), listOf(b2.state, b2.error))
        val again = ExportQueue.enqueue(app, "a", null)
        Thread.sleep(2)
        ExportQueue.enqueue(app, "b", null)
        // Re-enqueuing a failed url resets it to queued, with no attempts, no error and percent
        // -1.
        assertEquals(listOf("queued", 0, null, -1), listOf(again.state, again.attempts, again.error, again.percent))
        assertEquals("a", ExportQueue.nextJob(app)!!.url) // re-queued jobs run in the order they were re-queued
    }

    @Test fun sniffMime() {
        val hls = "application/x-mpegURL"
        val dash = "application/dash+xml"
        assertEquals(hls, OfflineModule.sniffMime("", "\uFEFF\r\n #EXTM3U\n#EXT-X-VERSION:3")) // a BOM and blank lines first
        // An #EXTM3U body overrides a DASH Content-Type.
        assertEquals(hls, OfflineModule.sniffMime(dash, "#EXTM3U"))
        assertEquals(dash, OfflineModule.sniffMime("", "<?xml version=\"1.0\"?>\n<MPD type=\"static\">"))
        assertEquals(dash, OfflineModule.sniffMime("", "<MPD>"))
        // XML that is not MPD, with a text/xml type, falls back to video/mp4.
        assertEquals("video/mp4", OfflineModule.sniffMime("text/xml", "<?xml version=\"1.0\"?><html/>"))
        // When the body says nothing, a known HLS or DASH Content-Type decides.
        assertEquals(hls, OfflineModule.sniffMime("application/vnd.apple.mpegurl", "garbage"))
        assertEquals(dash, OfflineModule.sniffMime("application/dash+xml", ""))
        assertEquals("video/x-matroska", OfflineModule.sniffMime("", "\u001AE\u00DF\u00A3\u0093B\u0082"))
        assertEquals("video/mp4", OfflineModule.sniffMime("", "\u0000\u0000\u0000\u0018ftypmp42"))
    }

    @Test fun exportNames() {
        // ':' is dropped and '/' becomes a space; with an episode the year is left out, and 105
        // keeps its three digits.
        assertEquals("Lost Part 1 - S02E105.mp4", OfflineExporter.buildFileName("Lost: Part/1", "2004", 2, 105))
        // Season 1 with episode 0 is named as a film, the year in brackets.
        assertEquals("Film (2020).mp4", OfflineExporter.buildFileName("Film", "2020", 1, 0))
        assertEquals("Film.mp4", OfflineExporter.buildFileName("Film", null, 0, 0))
        assertEquals("Cytavan.mp4", OfflineExporter.buildFileName("<?>", "", 0, 0)) // a title of only forbidden characters
        // The 82-character title comes out as its first 79 characters, dropping the space and yz.
        assertEquals("x".repeat(79) + ".mp4", OfflineExporter.buildFileName("x".repeat(79) + " yz", "", 0, 0))
        assertEquals("Movies/Cytavan/Lost Part 1/Season 2", OfflineExporter.buildFolderPath("Lost: Part 1", 2))
        assertEquals("Movies/Cytavan/Film", OfflineExporter.buildFolderPath("Film", 0))
        // A blank title is filed under Films, with no season folder even for season 3.
        assertEquals("Movies/Cytavan/Films", OfflineExporter.buildFolderPath(" ", 3))
    }

    @Test fun describeError() {
        // The constructor is not public, so it is opened by reflection; its arguments are message,
        // cause and error code.
        val constructor = ExportException::class.java.getDeclaredConstructor(String::class.java, Throwable::class.java, Int::class.java).apply { isAccessible = true }
        // The code's name, the message, then after a dash the cause's class and message.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS: reading the input failed — IOException: gone",
            OfflineExporter.describeError(constructor.newInstance("reading the input failed", IOException("gone"), 2004)))
        assertEquals("ERROR_CODE_UNSPECIFIED", OfflineExporter.describeError(constructor.newInstance("", null, 1000))) // an empty message
        // Other exceptions give their message, then the cause's class name.
        assertEquals("no room — EOFException", OfflineExporter.describeError(IllegalStateException("no room", EOFException())))
        assertEquals("IllegalStateException", OfflineExporter.describeError(IllegalStateException()))
        // A cause that points at itself is not followed again; only the message comes out.
        assertEquals("loop", OfflineExporter.describeError(object : Exception("loop") { override val cause get() = this }))
        // A 300-character message is cut so the whole text is 240 characters.
        assertEquals(240, OfflineExporter.describeError(IOException("x".repeat(300))).length)
    }
}

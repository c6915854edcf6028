package app.diagnostics

import android.content.Context
import app.embed.BundleManager
import com.facebook.react.common.JavascriptException
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uncaught crashes kept as one JSON record per file under `files/crashes/` until
 * [takeCrashes] hands them over, each naming the running bundle version and the
 * [Breadcrumb] trail; and the cleaning of text that goes into kept reports and log lines.
 */
object CrashReporter {

    private const val MAX_FILES = 20
    private const val MAX_STACK = 4000

    @Volatile
    private var appContext: Context? = null

    /** Bundle version set by [saveCrashIdentity]; null = the APK's own bundle. */
    @Volatile
    private var version: String? = null

    private val controls = Regex("[\\p{Cntrl}\\uFFFD]+")
    private val queryValues = Regex("([?&][^=&?#\\s\"\\\\]{1,40}=)[^&#\\s\"\\\\]+")
    private val emails = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}")
    private val tokens = Regex("[A-Za-z0-9_-]{32,}")

    /**
     * Cleans text for a kept report or log line: control characters (and undecodable bytes)
     * become a space, URL query values, e-mail addresses and long tokens are masked. Quotes and
     * backslashes are never touched, so valid JSON stays valid.
     */
    @JvmStatic
    fun sanitize(text: String): String = text
        .replace(controls, " ")
        .replace(queryValues, "$1*")
        .replace(emails, "<email>")
        .replace(tokens, "<token>")

    @JvmStatic
    fun readFile(file: File): ByteArray = file.readBytes()

    /** Records the bundle [version] now running, so that crashes from here on name it. */
    @JvmStatic
    fun saveCrashIdentity(context: Context, version: String) {
        appContext = context.applicationContext
        this.version = version
    }

    /**
     * Records uncaught crashes from now on; each is then handed on to the handler that was
     * there before. Installing again only updates the context.
     */
    @JvmStatic
    fun install(context: Context) {
        appContext = context.applicationContext
        synchronized(this) {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            if (previous is CrashHandler) return
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(previous))
        }
    }

    private class CrashHandler(private val previous: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            try {
                // A JS fatal also counts against the downloaded bundle that is running.
                if (generateSequence(error) { it.cause }.any { it is JavascriptException }) {
                    appContext?.let { BundleManager.recordFatal(it) }
                }
                appContext?.let { record(it, thread, error) }
            } catch (t: Throwable) {
                // The report never replaces the crash.
                Log.w("CytavanCrash", "could not keep a crash: $t")
            } finally {
                previous?.uncaughtException(thread, error)
            }
        }
    }

    @Synchronized
    private fun record(context: Context, thread: Thread, error: Throwable) {
        val dir = File(context.filesDir, "crashes")
        if (!dir.exists() && !dir.mkdirs()) return
        if ((dir.listFiles()?.size ?: 0) >= MAX_FILES) return
        val stack = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        val crash = JSONObject()
            .put("at", System.currentTimeMillis())
            .put("version", version ?: apkVersion(context))
            .put("thread", thread.name)
            .put("error", error.javaClass.name)
            .put("message", sanitize(error.message.orEmpty()))
            .put("stack", stack.lines().joinToString("\n") { sanitize(it) }.take(MAX_STACK))
            .put("breadcrumbs", Breadcrumb.snapshot())
        File(dir, "crash-${System.currentTimeMillis()}-${System.nanoTime()}.json")
            .writeText(crash.toString())
    }

    private fun apkVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /** The crashes kept since the last take, oldest first, as a JSON array; their files are deleted. */
    @JvmStatic
    @Synchronized
    fun takeCrashes(context: Context): String {
        val taken = JSONArray()
        val files = File(context.filesDir, "crashes").listFiles() ?: return taken.toString()
        for (file in files.sortedBy { it.name }) {
            try {
                taken.put(JSONObject(String(readFile(file), Charsets.UTF_8)))
            } catch (e: Exception) {
                Log.w("CytavanCrash", "unreadable crash record ${file.name}")
            }
            if (!file.delete()) Log.w("CytavanCrash", "could not delete ${file.name}")
        }
        return taken.toString()
    }
}

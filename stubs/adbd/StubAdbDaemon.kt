// Stand-in for the device's own ADB daemon (adbd), which AdbManager reaches over TCP: a plain loopback daemon
// speaking the ADB wire protocol far enough for the dadb client (CNXN, AUTH, OPEN "shell,v2,raw:…"/"shell:…",
// OKAY/WRTE/CLSE) that carries out `pm enable`, `pm disable-user` and `pm list packages` on its own record of
// package states. Written from the protocol and the client's behaviour; any key is accepted.
package adbd

import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Listens on 127.0.0.1:[port] (0 picks a free port; [port] then tells which). [packages] maps each installed
 * package to its state as pm names it: "enabled", "default", "disabled", "disabled-user".
 */
class StubAdbDaemon(port: Int, packages: Map<String, String>) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val states = ConcurrentHashMap(packages)
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    private val ids = AtomicInteger(1)

    /** The port the daemon listens on. */
    val port: Int get() = server.localPort

    init {
        Thread({
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                clients += s
                Thread({ runCatching { serve(s) }; clients -= s; runCatching { s.close() } }, "stub-adbd-conn")
                    .apply { isDaemon = true }.start()
            }
        }, "stub-adbd").apply { isDaemon = true }.start()
    }

    /** The daemon's record of the package states now. */
    fun states(): Map<String, String> = HashMap(states)

    override fun close() {
        runCatching { server.close() }
        clients.forEach { runCatching { it.close() } }
    }

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        var authed = false
        while (true) {
            val m = read(input) ?: return
            when (m.command) {
                CNXN -> {
                    // Ask for a signature of a fresh token; the answer (signature or public key) is accepted.
                    val token = ByteArray(20).also { SecureRandom().nextBytes(it) }
                    write(out, AUTH, AUTH_TOKEN, 0, token)
                }
                AUTH -> if (m.arg0 == AUTH_SIGNATURE || m.arg0 == AUTH_RSAPUBLICKEY) {
                    authed = true
                    // The banner is fixed here, where adbd reports the device's real product
                    // properties and features.
                    write(out, CNXN, VERSION, MAX_DATA, "device::ro.product.name=stub;features=shell_v2,cmd".toByteArray())
                }
                OPEN -> {
                    if (!authed) return
                    val service = String(m.payload, Charsets.UTF_8).trimEnd('\u0000')
                    val local = m.arg0
                    if (!service.startsWith("shell")) { write(out, CLSE, 0, local, ByteArray(0)); continue }
                    val remote = ids.getAndIncrement()
                    write(out, OKAY, remote, local, ByteArray(0))
                    val (code, stdout, stderr) = run(service.substringAfter(':'))
                    val v2 = service.substringBefore(':').split(',').contains("v2")
                    val body = if (v2) {
                        packet(1, stdout.toByteArray()) + packet(2, stderr.toByteArray()) + packet(3, byteArrayOf(code.toByte()))
                    } else (stdout + stderr).toByteArray()
                    write(out, WRTE, remote, local, body)
                    write(out, CLSE, remote, local, ByteArray(0))
                }
                // OKAY for our writes, CLSE of streams already closed here, WRTE of shell input: nothing to do.
                else -> {}
            }
        }
    }

    /** Runs one shell command line on the package record: exit code, stdout, stderr. */
    private fun run(line: String): Triple<Int, String, String> {
        val words = split(line)
        if (words.isEmpty()) return Triple(0, "", "")
        // Only pm runs here. Every other command gets exit code 127, where adbd hands the line to
        // the device's shell.
        if (words[0] != "pm") return Triple(127, "", "/system/bin/sh: ${words[0]}: inaccessible or not found\n")
        val verb = words.getOrNull(1) ?: return Triple(1, "", "Error: no command given\n")
        val rest = words.drop(2)
        val args = ArrayList<String>()
        val flags = HashSet<String>()
        var i = 0
        while (i < rest.size) {
            val w = rest[i]
            when {
                w == "--user" -> i++ // the user id is taken, all packages belong to user 0 here
                w.startsWith("-") -> flags += w
                else -> args += w
            }
            i++
        }
        return when (verb) {
            "enable", "disable-user" -> {
                val pkg = args.firstOrNull() ?: return Triple(1, "", "Error: no package specified\n")
                if (!states.containsKey(pkg)) {
                    return Triple(255, "", "Exception occurred while executing '$verb':\n" +
                        "java.lang.IllegalArgumentException: Unknown package: $pkg\n")
                }
                val state = if (verb == "enable") "enabled" else "disabled-user"
                states[pkg] = state
                Triple(0, "Package $pkg new state: $state\n", "")
            }
            "list" -> {
                if (args.firstOrNull() != "packages") return Triple(1, "", "Error: unknown list type '${args.firstOrNull()}'\n")
                val filter = args.getOrNull(1)
                val out = states.entries.sortedBy { it.key }.filter { (name, state) ->
                    val disabled = state.startsWith("disabled")
                    (filter == null || name.contains(filter)) &&
                        (!flags.contains("-d") || disabled) && (!flags.contains("-e") || !disabled)
                }.joinToString("") { "package:${it.key}\n" }
                Triple(0, out, "")
            }
            else -> Triple(1, "", "Unknown command: $verb\n")
        }
    }

    /** Shell words: blanks separate, '…' and "…" quote, a backslash escapes the next character. */
    private fun split(line: String): List<String> {
        val words = ArrayList<String>()
        val word = StringBuilder()
        var quote = 0.toChar()
        var any = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                quote != 0.toChar() -> if (c == quote) quote = 0.toChar() else word.append(c)
                c == '\'' || c == '"' -> { quote = c; any = true }
                c == '\\' && i + 1 < line.length -> { word.append(line[++i]); any = true }
                c.isWhitespace() -> { if (any) words += word.toString(); word.setLength(0); any = false }
                else -> { word.append(c); any = true }
            }
            i++
        }
        if (any) words += word.toString()
        return words
    }

    private fun packet(id: Int, data: ByteArray): ByteArray =
        ByteBuffer.allocate(5 + data.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(data.size).put(data).array()

    private fun read(input: DataInputStream): Message? {
        val header = ByteArray(24)
        try { input.readFully(header) } catch (e: EOFException) { return null }
        val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        // The checksum and magic words after these are skipped unchecked here, where adbd drops a
        // message whose magic does not match its command.
        val command = b.int; val arg0 = b.int; val arg1 = b.int; val length = b.int
        val payload = ByteArray(length)
        input.readFully(payload)
        return Message(command, arg0, arg1, payload)
    }

    private fun write(out: OutputStream, command: Int, arg0: Int, arg1: Int, payload: ByteArray) {
        val b = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
        b.putInt(payload.fold(0) { sum, byte -> sum + (byte.toInt() and 0xff) }).putInt(command.inv()).put(payload)
        synchronized(out) { out.write(b.array()); out.flush() }
    }

    private companion object {
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3
        const val VERSION = 0x01000001
        const val MAX_DATA = 1024 * 1024
    }
}

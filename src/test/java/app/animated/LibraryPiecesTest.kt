/*
 * Exercises two library classes directly: DecayAnimation stepped frame by frame against a
 * ValueAnimatedNode, and RemoteServiceProxy talking to an in-process Binder. The animation loops
 * advance a fixed clock until the animation reports finished, with a frame cap so an animation
 * that never ends fails the test instead of hanging it. The proxy test round-trips an int and an
 * exception written into the reply.
 */
package app.animated

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import app.remote.RemoteServiceProxy
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The public library pieces nothing in the app calls: a decay animation on a node, a binder proxy. */
@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    @Test
    fun decayAnimationMovesNodeAndFinishes() {
        val node = ValueAnimatedNode(10.0)
        val decay = DecayAnimation(JavaOnlyMap.of("velocity", 0.5, "deceleration", 0.998)).apply { target = node }
        var frames = 0
        // Each frame moves the clock by a fixed 16_000_000L step; the cap ends the loop even if
        // finished never turns true.
        while (!decay.finished && frames < 10_000) decay.advance(++frames * 16_000_000L)
        // With origin 10, velocity 0.5 and deceleration 0.998, the formula gives 10 + 0.5 / 0.002
        // = 260, checked within 5.
        assertTrue(decay.finished)
        // It settles near origin + velocity / (1 - deceleration).
        assertEquals(260.0, node.value, 5.0)
        // Two iterations: the second starts again from the origin, then it finishes.
        val twice = DecayAnimation(JavaOnlyMap.of("velocity", 0.5, "deceleration", 0.998, "iterations", 2)).apply { target = ValueAnimatedNode() }
        var restarts = 0
        var last = 0.0
        frames = 0
        while (!twice.finished && frames < 20_000) {
            twice.advance(++frames * 16_000_000L)
            // A drop in value means the second iteration restarted from its origin; exactly one
            // drop is expected.
            if (twice.target!!.value < last) restarts++
            last = twice.target!!.value
        }
        assertTrue(twice.finished)
        assertEquals(1, restarts)
        // With zero iterations the animation reports finished as soon as it is built, before any
        // frame.
        assertTrue(DecayAnimation(JavaOnlyMap.of("velocity", 1.0, "deceleration", 0.9, "iterations", 0)).finished)
    }

    private class Doubler(remote: IBinder) : RemoteServiceProxy(remote, "test.Doubler") {
        /**
         * x is written after what newRequest puts in the request, which the remote checks with
         * enforceInterface; the reply is read, then recycled.
         */
        fun double(x: Int): Int = transact(1, newRequest().apply { writeInt(x) }).let { r -> r.readInt().also { r.recycle() } }
    }

    @Test
    fun remoteServiceProxyTransactsThroughBinder() {
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("test.Doubler")
                val x = data.readInt()
                // Negative input makes the remote write an exception in place of a result.
                if (x < 0) reply!!.writeException(IllegalArgumentException("negative")) else reply!!.apply { writeNoException(); writeInt(x * 2) }
                return true
            }
        }
        val proxy = Doubler(remote)
        assertEquals(42, proxy.double(21))
        // asBinder hands back the very binder the proxy was built on.
        assertTrue(proxy.asBinder() === remote)
        // An exception the remote writes into its reply is thrown to the caller.
        try { proxy.double(-1); fail() } catch (e: IllegalArgumentException) { assertEquals("negative", e.message) }
    }
}

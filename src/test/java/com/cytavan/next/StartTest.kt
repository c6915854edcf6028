/*
 * Boots the app under Robolectric and checks its native start. It checks the Application class and
 * the modules and view manager the package hands React Native, in their order. It makes two module
 * calls as JS makes them, and checks how MainActivity's content view is wrapped. The two call
 * results are printed, not compared, so only a call that never settles stops the test.
 */
package com.cytavan.next

import android.view.View
import android.view.ViewGroup
import app.embed.ImeActionFrameLayout
import com.cytavan.next.testing.Js
import com.cytavan.next.testing.TestPromise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: the app's own Application, its package's modules and view on a React context, calls as JS makes them. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsAndAnswersJs() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        val ctx = Js.context()
        // The cast fails the test if any module is not a ReactContextBaseJavaModule; the names are
        // compared in order, so reordering the package's modules breaks the test.
        val modules = CytavanPackage().createNativeModules(ctx).map { (it as ReactContextBaseJavaModule).name }
        assertEquals(listOf("CytavanDevice", "CytavanOffline"), modules)
        assertEquals(listOf("CytavanMpvView"), CytavanPackage().createViewManagers(ctx).map { it.name })
        val device = Js.module<CytavanDeviceModule>(ctx, "CytavanDevice")
        val info = TestPromise().also { device.bundleInfo(it) }.await()
        println("bundleInfo -> $info")
        val volumes = TestPromise().also { Js.module<com.cytavan.next.offline.OfflineModule>(ctx, "CytavanOffline").volumes(it) }.await()
        println("volumes -> $volumes")
        // MainActivity's onCreate stops at React Native's native libraries; its root view still goes inside ImeActionFrameLayout
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val root = View(activity).also { activity.setContentView(it) }
        assertSame(root, (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ImeActionFrameLayout).getChildAt(0))
    }
}

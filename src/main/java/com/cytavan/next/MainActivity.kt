/*
 * Hosts the React root, named main, through the new architecture's delegate, loading the native
 * libraries before the React host starts. On every resume it either clears the mark left by the
 * app's own pickers or consent screens, or applies a downloaded JS bundle in place and starts an
 * update check.
 */
package com.cytavan.next

import android.os.Bundle
import android.view.View
import app.embed.BundleManager
import app.embed.ImeActionFrameLayout
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.soloader.SoLoader

class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "main"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, true)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The React host's native side is loaded with the screen, not by the services' process.
        SoLoader.init(this, false)
        DefaultNewArchitectureEntryPoint.load()
        // null is passed on purpose of the platform API: no saved view state is restored into the
        // freshly built React tree.
        super.onCreate(null)
    }

    /** The React root view goes inside [ImeActionFrameLayout], so Enter fires a field's editor action. */
    override fun setContentView(view: View?) {
        super.setContentView(ImeActionFrameLayout(this).apply { addView(view) })
    }

    override fun onResume() {
        super.onResume()
        // Back from one of the app's own pickers or consent screens: only the mark is cleared.
        if (BundleManager.isSuspended()) {
            BundleManager.setSuspended(false)
            return
        }
        // The lambda runs only when BundleManager applies a newer bundle, and it reloads the React
        // host.
        BundleManager.applyInPlace(this) { (application as MainApplication).reactHost.reload("bundle update") }
        BundleManager.runUpdateCheck(this)
    }
}

/*
 * Hands React Native the app's own native modules, for device and offline work, and the mpv player
 * view. MainApplication's package list includes it.
 */
package com.cytavan.next

import com.cytavan.next.mpv.MpvViewManager
import com.cytavan.next.offline.OfflineModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The app's own native modules and view for JS. */
class CytavanPackage : ReactPackage {
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf(CytavanDeviceModule(ctx), OfflineModule(ctx))

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(MpvViewManager())
}

/*
 * Sets up the process before any screen opens. The React host is pointed at the JS bundle
 * BundleManager picks, build resources are copied into the singletons that read them, React
 * Native's HTTP is routed through DNS with a DoH fallback, and the player hooks are registered
 * with PlayerHost. The update check runs last, after SportsModuleLoader.pointerUrls and
 * DohResolver.endpoint, which it uses, have been set.
 */
package com.cytavan.next

import android.app.Application
import app.diagnostics.CrashReporter
import app.diagnostics.DohFallbackDns
import app.diagnostics.DohResolver
import app.embed.BundleManager
import app.embed.DataSourceFactoryProvider
import app.embed.PlayerRegistry
import app.embed.SportsModuleLoader
import com.brentvatne.exoplayer.PlayerHost
import com.cytavan.app.runtime.RuntimeConfig
import com.cytavan.next.offline.OfflineEvents
import com.cytavan.next.offline.OfflineSourceHook
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainReactPackage

class MainApplication : Application(), com.facebook.react.ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), CytavanPackage())

        override fun getJSMainModuleName(): String = "index"

        // A path to a downloaded bundle, or null to run the bundle shipped in the APK.
        override fun getJSBundleFile(): String? = BundleManager.currentBundlePath(this@MainApplication)

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true

        override val isHermesEnabled: Boolean = true
    }

    /**
     * Built from reactNativeHost each time it is read.
     */
    override val reactHost: ReactHost
        get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        OfflineEvents.init(this)
        DohResolver.endpoint = getString(R.string.doh_endpoint)
        SportsModuleLoader.pointerUrls = resources.getStringArray(R.array.pointer_urls).toList()
        AdbManager.host = getString(R.string.adb_host)
        AdbManager.port = resources.getInteger(R.integer.adb_port)
        RuntimeConfig.deviceToken = getString(R.string.device_token)
        // Every client built by OkHttpClientProvider resolves names through DohFallbackDns, and
        // its interceptor retries a failed call once, as DohFallbackDnsTest checks.
        OkHttpClientProvider.setOkHttpClientFactory {
            OkHttpClientProvider.createClientBuilder(this)
                .dns(DohFallbackDns)
                .addInterceptor(DohFallbackDns.FallbackInterceptor)
                .build()
        }
        PlayerRegistry.attachContext(this)
        PlayerHost.register(PlayerRegistry)
        PlayerHost.register(DataSourceFactoryProvider(this))
        PlayerHost.register(OfflineSourceHook(this))
        PlayerHost.renderersFactory = CytavanRenderersFactory(this)
        BundleManager.runUpdateCheck(this)
    }
}

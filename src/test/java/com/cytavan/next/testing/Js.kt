/*
 * Lets JVM tests drive the app's native modules without a JS engine. Js.context builds a
 * ReactApplicationContext on the Robolectric application, with a dynamic proxy as its
 * CatalystInstance. Js.module picks one module by name out of a fresh CytavanPackage. A test calls
 * that module with a TestPromise and awaits the answer; the wait idles the main looper so that
 * posted work runs. Whatever the module sends to JS lands in Js.events as a name and a payload.
 */
package com.cytavan.next.testing

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import com.cytavan.next.CytavanPackage
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** A Promise of the tests' own: records how JS would be answered. */
class TestPromise : Promise {
    /**
     * The first resolve or reject counts this down. A later call still overwrites the fields but
     * leaves the latch at zero.
     */
    private val done = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    val settled get() = done.count == 0L

    override fun resolve(value: Any?) { this.value = value; done.countDown() }
    override fun reject(code: String?, message: String?) = fail(code, message)
    override fun reject(code: String?, throwable: Throwable?) = fail(code, throwable?.message)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = fail(code, message)
    override fun reject(throwable: Throwable?) = fail(null, throwable?.message)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = fail(null, throwable?.message)
    override fun reject(code: String?, userInfo: WritableMap) = fail(code, null)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, throwable?.message)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = fail(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
    @Deprecated("") override fun reject(message: String?) = fail(null, message)

    /**
     * A rejection always sets a code, "error" when none is given, so a non-null code tells a
     * rejection apart from a null resolved value.
     */
    private fun fail(code: String?, message: String?) { this.code = code ?: "error"; this.message = message; done.countDown() }

    /** Waits for the answer, running the main looper meanwhile; the resolved value (null when rejected). */
    fun await(seconds: Long = 20): Any? {
        val end = System.currentTimeMillis() + seconds * 1000
        // Polls in 10 ms steps and idles the main looper between them, so answers posted there are
        // delivered. With the default of 20 s, the check throws IllegalStateException once 20000
        // ms have passed.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            ShadowLooper.idleMainLooper()
            check(System.currentTimeMillis() < end) { "promise not settled" }
        }
        return value
    }
}

/** Joins the app's modules the way React Native does: its own package on a React context with a JS side. */
object Js {
    /** Device events (and views' events, by event name) JS received, as (name, payload). */
    val events = mutableListOf<Pair<String, Any?>>()

    fun context(activity: Activity? = null): ReactApplicationContext {
        val ctx = ReactApplicationContext(RuntimeEnvironment.getApplication())
        ctx.initializeWithInstance(proxy(CatalystInstance::class.java))
        if (activity != null) ctx.onHostResume(activity)
        return ctx
    }

    /**
     * Each call builds a fresh set of modules, so two calls give different instances. A name that
     * no module has throws NoSuchElementException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(ctx: ReactApplicationContext, name: String): T =
        CytavanPackage().createNativeModules(ctx).first { it.name == name } as T

    /** A JS side: event emitters record, queues run at once, nothing is destroyed. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
        when {
            // Handles emit(name, data). The lock keeps emits from several threads from clashing on
            // the shared list.
            m.name == "emit" -> synchronized(events) { events += (args[0] as String) to args.getOrNull(1) }.let { null }
            m.name == "getJSModule" -> proxy(args[0] as Class<*>)
            // views' events: the UIManager's dispatcher hands each event to an event emitter that records it
            m.name == "getEventDispatcher" -> proxy(EventDispatcher::class.java)
            // Each event is handed to a recording emitter through dispatchModern, which calls
            // receiveEvent below.
            m.name == "dispatchEvent" -> (args[0] as Event<*>).dispatchModern(proxy(RCTModernEventEmitter::class.java)).let { null }
            // The receiveEvent overloads put ids ahead of the name and map, so both are found by
            // type rather than by position.
            m.name == "receiveEvent" -> synchronized(events) { events += args.first { it is String } as String to args.first { it is ReadableMap } }.let { null }
            // Calls that take a Runnable first run it at once on the calling thread. True answers
            // those that return a boolean.
            args?.firstOrNull() is Runnable -> (args[0] as Runnable).run().let { true }
            // Returning null where a primitive boolean is expected would throw
            // NullPointerException, so the other boolean queries answer false.
            m.returnType == Boolean::class.javaPrimitiveType -> false
            // Interface results get proxies of their own, so chained calls come back to this
            // handler instead of meeting a null.
            m.returnType.isInterface -> proxy(m.returnType)
            m.name == "toString" -> type.simpleName
            m.name == "hashCode" -> System.identityHashCode(self)
            m.name == "equals" -> self === args[0]
            else -> null
        }
    } as T
}

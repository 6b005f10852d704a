/*
 * Robolectric tests for FeedBridgeService, which binds the Google overlay and relays launcher
 * binder calls to it. Each test builds the service and takes its binder from onBind. It idles the
 * main looper so the pending bind to the stubbed overlay connects, then sends transactions under a
 * faked calling uid. The shared reply parcel and the overlay's call list show what reached Google
 * and what came back. host signs the bridge and installs the launcher, and a launcher signed with
 * another key is refused.
 */
package com.braririx.feedbridge

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import stubs.GOOGLE_APP
import stubs.GoogleOverlay
import stubs.host

@RunWith(RobolectricTestRunner::class)
class FeedBridgeServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test starts with a fresh overlay, an
     * empty call list and a launcher installed under LAUNCHER.
     */
    private val overlay = GoogleOverlay().also { host(it, LAUNCHER) }
    /**
     * Reused for every two-way call; each test reads it right after the call it answers.
     */
    private val reply = Parcel.obtain()

    private fun start(): IBinder =
        Robolectric.buildService(FeedBridgeService::class.java).create().get().onBind(Intent())

    /** One overlay call as a launcher sends it; false when the bridge refused it. */
    private fun call(bridge: IBinder, uid: Int = LAUNCHER, flags: Int = 0): Boolean {
        ShadowBinder.setCallingUid(uid)
        val data = Parcel.obtain()
        data.writeInterfaceToken(GoogleOverlay.DESCRIPTOR)
        data.writeString("hi")
        // Flags of zero pass the reply parcel, while any other flags pass null, so the overlay
        // records hadReply false for one-way calls. Code 7 comes back in the reply as "call 7:
        // HI".
        return bridge.transact(7, data, if (flags == 0) reply else null, flags)
    }

    @Test
    fun manifestLetsALauncherFindTheBridge() {
        val intent = Intent(ACTION).setPackage("com.braririx.feedbridge")
            .setData(Uri.parse("app://l:1"))
        val found = app.packageManager.resolveService(intent, 0)?.serviceInfo?.name
        assertEquals(FeedBridgeService::class.java.name, found)
    }

    @Test
    fun bindsTheGoogleOverlay() {
        start()
        val intent = shadowOf(app).nextStartedService
        assertEquals(ACTION, intent.action)
        assertEquals(GOOGLE_APP, intent.`package`)
        // The bind intent's data must carry v=7 and cv=9 as query parameters.
        assertEquals(listOf("7", "9"), listOf("v", "cv").map { intent.data?.getQueryParameter(it) })
    }

    @Test
    fun answersTheDescriptorBeforeGoogleConnects() {
        // The looper is not idled here, so the descriptor comes from the bridge itself, not from
        // the overlay.
        assertTrue(start().transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0))
        assertEquals(GoogleOverlay.DESCRIPTOR, reply.readString())
    }

    @Test
    fun forwardsTrustedCallsAndReplies() {
        val bridge = start()
        ShadowLooper.idleMainLooper()
        assertTrue(call(bridge))
        assertEquals("call 7: HI", reply.readString())
        assertTrue(call(bridge, flags = IBinder.FLAG_ONEWAY))
        assertEquals(listOf(0 to true, IBinder.FLAG_ONEWAY to false),
            overlay.calls.map { it.flags to it.hadReply })
    }

    @Test
    fun refusesUntrustedCallers() {
        val bridge = start()
        ShadowLooper.idleMainLooper()
        // Installs launcher10501, signed with a key that differs from the bridge's.
        host(overlay, LAUNCHER + 1, "0badc0de")
        // Its own uid, a uid with no package, a launcher signed with another key.
        for (uid in listOf(Process.myUid(), LAUNCHER + 2, LAUNCHER + 1)) {
            assertFalse(call(bridge, uid))
        }
        // None of the three refused calls may reach the overlay.
        assertTrue(overlay.calls.isEmpty())
    }

    @Test
    fun failsClosedWithoutGoogle() {
        // A null binding is never used, even if a binder turns up after it.
        var bridge = start()
        // The null binding arrives before the looper is idled, so the overlay binder that the idle
        // would deliver must stay unused.
        shadowOf(app).boundServiceConnections.last().onNullBinding(GOOGLE)
        ShadowLooper.idleMainLooper()
        assertFalse(call(bridge))
        // A refused bind fails the call at once, not after the connection timeout.
        shadowOf(app).declareActionUnbindable(ACTION)
        bridge = start()
        val started = System.nanoTime()
        assertFalse(call(bridge))
        // 1e9 nanoseconds is one second.
        assertTrue(System.nanoTime() - started < 1e9)
        assertTrue(overlay.calls.isEmpty())
    }

    @Test
    fun exitsWhenGoogleGoesAway() {
        start()
        ShadowLooper.idleMainLooper()
        val connection = shadowOf(app).boundServiceConnections.last()
        for (cause in listOf<() -> Unit>(
            { shadowOf(overlay).deathRecipients.single().binderDied() },
            { connection.onServiceDisconnected(GOOGLE) },
            { connection.onBindingDied(GOOGLE) },
        )) {
            // Cleared before each cause, so each kill check sees only that cause.
            ShadowProcess.reset()
            cause()
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        }
        // This binder throws DeadObjectException on every call, as a dead overlay would. The
        // bridge must then refuse the call and kill its own process.
        host(object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
                throw DeadObjectException()
        }, LAUNCHER)
        val bridge = start()
        ShadowLooper.idleMainLooper()
        ShadowProcess.reset()
        assertFalse(call(bridge))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun unbindsOnDestroy() {
        Robolectric.buildService(FeedBridgeService::class.java).create().destroy()
        // Destroying the service must unbind exactly one connection.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    private companion object {
        const val ACTION = "com.android.launcher3.WINDOW_OVERLAY"
        /**
         * LAUNCHER + 2 has no package installed for its uid.
         */
        const val LAUNCHER = 10500
        val GOOGLE = ComponentName(GOOGLE_APP, "overlay")
    }
}

package com.braririx.feedbridge

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Feed Bridge: forwards the Google Discover feed overlay from the Google app to our launcher.
 */
class FeedBridgeService : Service() {

    @Volatile private var google: IBinder? = null
    @Volatile private var googleFailed = false
    private val googleReady = CountDownLatch(1)
    private val trustedUids = ConcurrentHashMap<Int, Boolean>()

    private val googleConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // If Google dies our bridge is useless, so leave. Quitting lets the launcher
            // reconnect or fall back on its own.
            try {
                service.linkToDeath({ exitBridge("Google overlay died") }, 0)
            } catch (_: Throwable) {
                // Already dead; nothing to forward to.
                exitBridge("Google overlay already dead")
                return
            }
            google = service
            googleReady.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            exitBridge("Google overlay disconnected")
        }

        override fun onBindingDied(name: ComponentName) {
            exitBridge("Google overlay binding died")
        }

        override fun onNullBinding(name: ComponentName) {
            Log.w(TAG, "Google app refused the overlay connection")
            // Lets forwarders blocked on the latch see the failure immediately.
            googleFailed = true
            googleReady.countDown()
        }
    }

    /**
     * The relay the launcher binds. The interface descriptor query is answered locally; any other
     * call from a trusted caller is forwarded verbatim to the Google overlay, whose reply is
     * copied back to the caller.
     */
    private val relay = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == INTERFACE_TRANSACTION) {
                // Answered locally so the caller's descriptor check passes even before Google
                // connects.
                reply?.writeString(OVERLAY_DESCRIPTOR)
                return true
            }
            // The binder ipc thread has the real caller's identity here.
            val uid = Binder.getCallingUid()
            if (!isTrusted(uid)) {
                Log.w(TAG, "Ignoring overlay call from untrusted uid $uid")
                return false
            }
            // Block the binder ipc thread until Google connects, so the first forward does not
            // race the connection.
            if (!googleReady.await(CONNECT_TIMEOUT_S, TimeUnit.SECONDS) || googleFailed) return false
            val target = google ?: return false
            if (!target.isBinderAlive) {
                exitBridge("Google overlay is dead")
                return false
            }
            val forward = Parcel.obtain()
            try {
                // appendFrom copies the whole parcel, interface token included, so Google sees the
                // same header the launcher wrote.
                forward.appendFrom(data, 0, data.dataSize())
                // Flags are passed through unchanged, so oneway calls stay oneway and may carry a
                // null reply.
                return target.transact(code, forward, reply, flags)
            } catch (_: DeadObjectException) {
                exitBridge("Google overlay died during a call")
                return false
            } catch (t: Throwable) {
                Log.w(TAG, "Forwarding overlay call $code failed", t)
                return false
            } finally {
                forward.recycle()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val intent = Intent(ACTION_OVERLAY)
            .setPackage(GOOGLE_APP)
            // The query parameters carry the server and client protocol versions.
            .setData(
                Uri.parse("app://$packageName:${Process.myUid()}")
                    .buildUpon()
                    .appendQueryParameter("v", SERVER_VERSION.toString())
                    .appendQueryParameter("cv", CLIENT_VERSION.toString())
                    .appendQueryParameter("n", SystemClock.elapsedRealtimeNanos().toString())
                    .build(),
            )
        val bound = try {
            bindService(intent, googleConnection, BIND_AUTO_CREATE)
        } catch (t: SecurityException) {
            // Fail closed instead of crashing.
            Log.w(TAG, "Binding the Google app was refused", t)
            false
        }
        // A refused or failed bind never calls back, so the latch is released here.
        if (!bound) {
            googleFailed = true
            googleReady.countDown()
        }
    }

    override fun onBind(intent: Intent): IBinder = relay

    override fun onDestroy() {
        // Unbinding throws if the bind never succeeded.
        runCatching { unbindService(googleConnection) }
        google = null
        super.onDestroy()
    }

    /**
     * The verdict is cached per uid for the life of this process; a uid is trusted if any of its
     * packages has a matching signature.
     */
    private fun isTrusted(uid: Int): Boolean = trustedUids.getOrPut(uid) {
        // Our own uid is never trusted.
        if (uid == Process.myUid()) return@getOrPut false
        packageManager.getPackagesForUid(uid).orEmpty().any { pkg ->
            packageManager.checkSignatures(pkg, packageName) == PackageManager.SIGNATURE_MATCH
        }
    }

    private fun exitBridge(why: String) {
        Log.i(TAG, "$why; exiting so the launcher reconnects or falls back")
        // Killing the process also drops the relay, so the launcher's binding dies with it.
        Process.killProcess(Process.myPid())
    }

    private companion object {
        const val TAG = "VibesFeedBridge"

        const val GOOGLE_APP = "com.google.android.googlequicksearchbox"
        const val ACTION_OVERLAY = "com.android.launcher3.WINDOW_OVERLAY"
        const val OVERLAY_DESCRIPTOR = "com.google.android.libraries.launcherclient.ILauncherOverlay"
        const val SERVER_VERSION = 7
        const val CLIENT_VERSION = 9
        const val CONNECT_TIMEOUT_S = 3L
    }
}

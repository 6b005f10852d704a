// Stand-in for the launcher, and the start: under Robolectric it does the host's and the
// launcher's part. `mvn -q test -Dtest=Launcher -Dcalls=hello,world [-Dkey=HEX]`
package stubs

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import com.braririx.feedbridge.FeedBridgeService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part: hands the bridge overlay when it binds Google, signs the bridge as Android would
 * from its apk, and installs a launcher under uid, signed like the bridge or with key (hex).
 */
fun host(overlay: IBinder, uid: Int, key: String? = null) {
    val app = RuntimeEnvironment.getApplication()
    val google = ComponentName(GOOGLE_APP, "overlay")
    shadowOf(app).setComponentNameAndServiceForBindService(google, overlay)
    val packages = shadowOf(app.packageManager)
    val bridge = packages.getInternalMutablePackageInfo(app.packageName)
    bridge.signatures = arrayOf(Signature(BRIDGE_KEY))
    packages.installPackage(PackageInfo().apply {
        packageName = "launcher$uid"
        signatures = arrayOf(Signature(key ?: BRIDGE_KEY))
    })
    packages.setPackagesForUid(uid, "launcher$uid")
}

const val GOOGLE_APP = "com.google.android.googlequicksearchbox"
// Made up.
private const val BRIDGE_KEY = "feedb41d9e"

@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun run() {
        val uid = Process.myUid() + 1
        host(GoogleOverlay(), uid, System.getProperty("key"))
        val service = Robolectric.buildService(FeedBridgeService::class.java).create()
        val bridge = service.get().onBind(Intent())
        ShadowLooper.idleMainLooper()
        ShadowBinder.setCallingUid(uid)
        println("descriptor: ${call(bridge, IBinder.INTERFACE_TRANSACTION, null)}")
        System.getProperty("calls").orEmpty().split(',').filter { it.isNotEmpty() }
            .forEachIndexed { i, text ->
                val answer = call(bridge, IBinder.FIRST_CALL_TRANSACTION + i, text)
                println("$text -> ${answer ?: "refused"}")
            }
        service.destroy()
        val unbound = shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections
        println("unbound from Google: ${unbound.isNotEmpty()}")
    }

    /** The reply's string, or null when the bridge refused the call. */
    private fun call(bridge: IBinder, code: Int, text: String?): String? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        if (text != null) {
            data.writeInterfaceToken(GoogleOverlay.DESCRIPTOR)
            data.writeString(text)
        }
        return if (bridge.transact(code, data, reply, 0)) reply.readString() else null
    }
}

// Stand-in for the Google app's feed overlay service: the Binder the host hands the bridge.
package stubs

import android.os.Binder
import android.os.Parcel

class GoogleOverlay : Binder() {

    data class Call(val flags: Int, val hadReply: Boolean)

    val calls = mutableListOf<Call>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Throws SecurityException when the caller wrote another token.
        data.enforceInterface(DESCRIPTOR)
        val arg = data.readString()
        calls += Call(flags, reply != null)
        reply?.writeString("call $code: ${arg?.uppercase()}")
        return true
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.libraries.launcherclient.ILauncherOverlay"
    }
}

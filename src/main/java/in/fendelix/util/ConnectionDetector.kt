/*
 * Reports whether the active network is connected; with no active network the null check gives
 * false, which the tests' offline helper relies on.
 */
package `in`.fendelix.util

import android.content.Context
import android.net.ConnectivityManager

object ConnectionDetector {

    /** Whether the device has a connected network. */
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}

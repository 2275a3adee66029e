/*
 * Reports true only when an active network exists and is both available and connected; no active
 * network gives false.
 */
package app.system

import android.content.Context
import android.net.ConnectivityManager

fun Context.isNetworkConnected(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetworkInfo
    return network != null && network.isAvailable && network.isConnected
}

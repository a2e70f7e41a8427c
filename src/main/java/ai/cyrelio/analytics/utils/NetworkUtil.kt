/*
 * Wraps ConnectivityManager's default-network callback. A registered listener gets onConnected
 * with the transport type of each new default network, and onDisconnected when one is lost. One
 * instance is made on the first getInstance and kept from then on, so the application passed to
 * later calls is not used. convertNetworkType maps a type to its text, and a null type to
 * "UNKNOWN".
 */
package ai.cyrelio.analytics.utils

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Tells listeners when the device's default network comes and goes, and of which type it is.
 */
class NetworkUtil private constructor(application: Application) {

    enum class NetworkType(val value: String) {
        NETWORK_WIFI("WIFI"),
        NETWORK_MOBILE("MOBILE"),
        NETWORK_ETHERNET("ETHERNET"),
        NETWORK_UNKNOWN("UNKNOWN"),
        NETWORK_NO("NONE")
    }

    interface OnNetworkStatusChangedListener {
        fun onDisconnected()

        fun onConnected(networkType: NetworkType?)
    }

    /**
     * Fetched once, when the single instance is made.
     */
    private val connectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun registerNetworkStatusChangedListener(listener: OnNetworkStatusChangedListener) {
        // Each call registers a further callback of its own, so a listener registered twice is
        // told twice.
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // getNetworkCapabilities can return null, e.g. when the network has already gone;
                // typeOf then gives NETWORK_UNKNOWN.
                listener.onConnected(typeOf(connectivityManager.getNetworkCapabilities(network)))
            }

            override fun onLost(network: Network) {
                listener.onDisconnected()
            }
        })
    }

    /**
     * The checks run in order, so a network with both Wi-Fi and cellular transports is reported as
     * NETWORK_WIFI.
     */
    private fun typeOf(capabilities: NetworkCapabilities?): NetworkType = when {
        capabilities == null -> NetworkType.NETWORK_UNKNOWN
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.NETWORK_WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.NETWORK_MOBILE
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.NETWORK_ETHERNET
        else -> NetworkType.NETWORK_UNKNOWN
    }

    companion object {
        @Volatile
        private var instance: NetworkUtil? = null

        fun getInstance(application: Application): NetworkUtil {
            // A second check inside the lock means that two threads racing past the first null
            // check still make only one instance.
            return instance ?: synchronized(this) {
                instance ?: NetworkUtil(application).also { instance = it }
            }
        }

        // The "#network_type" value of a type
        @JvmStatic
        fun convertNetworkType(type: NetworkType?): String = (type ?: NetworkType.NETWORK_UNKNOWN).value
    }
}

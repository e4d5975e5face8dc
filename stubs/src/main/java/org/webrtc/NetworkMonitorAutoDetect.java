// Stand-in for the media engine's NetworkMonitorAutoDetect (the engine library is not rebuilt here): the
// connection types, and the mapping from the platform's network info to them.
package org.webrtc;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkMonitorAutoDetect {
  public enum ConnectionType {
    CONNECTION_UNKNOWN,
    CONNECTION_ETHERNET,
    CONNECTION_WIFI,
    CONNECTION_5G,
    CONNECTION_4G,
    CONNECTION_3G,
    CONNECTION_2G,
    CONNECTION_UNKNOWN_CELLULAR,
    CONNECTION_BLUETOOTH,
    CONNECTION_VPN,
    CONNECTION_NONE
  }

  /** The type of the active network, CONNECTION_NONE when none is connected. */
  static ConnectionType getConnectionType(ConnectivityManager connectivityManager) {
    NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    if (info == null || !info.isConnected()) {
      return ConnectionType.CONNECTION_NONE;
    }
    switch (info.getType()) {
      case ConnectivityManager.TYPE_ETHERNET:
        return ConnectionType.CONNECTION_ETHERNET;
      case ConnectivityManager.TYPE_WIFI:
        return ConnectionType.CONNECTION_WIFI;
      case ConnectivityManager.TYPE_BLUETOOTH:
        return ConnectionType.CONNECTION_BLUETOOTH;
      case ConnectivityManager.TYPE_VPN:
        return ConnectionType.CONNECTION_VPN;
      case ConnectivityManager.TYPE_MOBILE:
        return cellularType(info.getSubtype());
      // TYPE_WIMAX lands here as CONNECTION_UNKNOWN in this stub, while WebRTC's detector maps it
      // to CONNECTION_4G.
      default:
        return ConnectionType.CONNECTION_UNKNOWN;
    }
  }

  private static ConnectionType cellularType(int subtype) {
    switch (subtype) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_IDEN:
      case TelephonyManager.NETWORK_TYPE_GSM:
        return ConnectionType.CONNECTION_2G;
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        return ConnectionType.CONNECTION_3G;
      case TelephonyManager.NETWORK_TYPE_LTE:
      case TelephonyManager.NETWORK_TYPE_IWLAN:
        return ConnectionType.CONNECTION_4G;
      case TelephonyManager.NETWORK_TYPE_NR:
        return ConnectionType.CONNECTION_5G;
      default:
        return ConnectionType.CONNECTION_UNKNOWN_CELLULAR;
    }
  }
}

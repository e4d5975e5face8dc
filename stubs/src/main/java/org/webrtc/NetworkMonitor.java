// Stand-in for the media engine's NetworkMonitor (the engine library is not rebuilt here): watches the
// platform's ConnectivityManager (connectivity broadcasts) and tells its observers the connection type
// when monitoring starts and whenever the type changes.
package org.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {
  public interface NetworkObserver {
    void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);
  }

  private static final NetworkMonitor instance = new NetworkMonitor();

  private final List<NetworkObserver> observers = new CopyOnWriteArrayList<>();
  private Context context;
  private BroadcastReceiver receiver;
  private NetworkMonitorAutoDetect.ConnectionType currentType;

  public static NetworkMonitor getInstance() {
    return instance;
  }

  public void addObserver(NetworkObserver observer) {
    observers.add(observer);
  }

  public void removeObserver(NetworkObserver observer) {
    observers.remove(observer);
  }

  public synchronized void startMonitoring(Context applicationContext) {
    if (receiver != null) {
      return;
    }
    context = applicationContext.getApplicationContext() != null
        ? applicationContext.getApplicationContext() : applicationContext;
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        update();
      }
    };
    context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    currentType = null;
    update();
  }

  /**
   * The first call unregisters however many times monitoring was started; WebRTC's monitor counts
   * starts and stops, and stops watching only when that count reaches zero.
   */
  public synchronized void stopMonitoring() {
    if (receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  private void update() {
    NetworkMonitorAutoDetect.ConnectionType type;
    synchronized (this) {
      if (receiver == null) {
        return;
      }
      type = NetworkMonitorAutoDetect.getConnectionType(
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
      if (type == currentType) {
        return;
      }
      currentType = type;
    }
    for (NetworkObserver observer : observers) {
      observer.onConnectionTypeChanged(type);
    }
  }
}

package com.selteto.backgroundUploads.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network Utility
 *
 */

public class NetworkUtils {

  /**
   * Checks if the device has any network connection. if is on
   */
  public static boolean isConnected(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no default network, which yields false here.
    return info != null && info.isConnected();
  }


  /**
   * Check wifi connection is opened
   */
  public static boolean isWifiConnected(Context context) {
    return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
  }


  /**
   * Check mobile data connection is opened
   */
  public static boolean isMobileDataConnected(Context context) {
    return isNetworkTypeConnected(context, ConnectivityManager.TYPE_MOBILE);
  }

  /**
   * Check the network type is connected to internet or not
   */
  private static boolean isNetworkTypeConnected(Context context, int networkType) {
    ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Below API 21 this asks for the network by type. From 21 it scans all networks, so a
    // connected Wi-Fi counts even when it is not the default network.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      NetworkInfo networkInfo = manager.getNetworkInfo(networkType);
      return networkInfo != null && networkInfo.isConnected();
    }

    return isNetworkTypeConnectedApi21(manager, networkType);
  }


  /**
   * Check the network is connected or connecting.
   */
  public static boolean isConnectedOrConnecting(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnectedOrConnecting();
  }

  /**
   * Check Is Network Type Connected with API level 21 and more
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static boolean isNetworkTypeConnectedApi21(ConnectivityManager manager, int networkType) {
    // Returns true on the first connected network of the requested type. Which network is listed
    // first does not matter.
    Network[] networks = manager.getAllNetworks();
    for (Network network : networks) {
      NetworkInfo networkInfo = manager.getNetworkInfo(network);
      if (networkInfo != null
              && networkInfo.getType() == networkType
              && networkInfo.isConnected()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the current network type
   * @return 2 for wifi, 4 for mobile data, -1 for no internet
   */
  public static int getNetworkType(Context context){

    // Wi-Fi is checked before mobile, so with both connected the result is 2. A link that is only
    // connecting, or is of another type, yields -1. These codes match the "network_type" values
    // stored by UploadServiceHelper.
    LogHelper.getInstance().logSeparator("NetworkUtils");

    // Check is connected to the internet
    if(isConnectedOrConnecting(context)){

      //checks it is connected to the Wi-fi network
      if(isWifiConnected(context)){
        LogHelper.getInstance().logDebug("NetworkUtils", "Wifi Connected");
        return 2;
      }else if(isMobileDataConnected(context)){
        LogHelper.getInstance().logDebug("NetworkUtils", "Mobile Data");
        return  4;
      }else{
        LogHelper.getInstance().logDebug("NetworkUtils", "No Internet");
        return -1;
      }

    }else{
      LogHelper.getInstance().logDebug("NetworkUtils", "No Internet");
      return -1;
    }
  }

}

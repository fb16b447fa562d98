/*
 * Wraps one private SharedPreferences file for small settings and counters, and the app's internal
 * file storage for JSON documents, including an order queue whose root object holds a
 * notification_order list. The preferences and their editor are static and are set by the first
 * getInstance call, so every instance method needs getInstance to have run once. Each put commits
 * at once. The queue helpers read through readJsonFile, which returns null instead of throwing,
 * and then parse the notification_order value as text into an array.
 */
package com.selteto.backgroundUploads.engine;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageHelper {

  /**
   * Set once, from whichever context first reaches getInstance; later contexts never replace it.
   */
  private static SharedPreferences preferences;
  private static SharedPreferences.Editor editor;
  private static final StorageHelper instance = new StorageHelper();

  /**
   * Synchronized so that two threads cannot both see null and each create preferences and an
   * editor.
   */
  public static synchronized StorageHelper getInstance(Context context){
    if(preferences ==null) {
      preferences = context.getSharedPreferences(context.getPackageName() + ".SharePrefs", Context.MODE_PRIVATE);
      editor = preferences.edit();
    }
    return instance;
  }

  private StorageHelper(){}
  /**
   * commit writes to disk before it returns, so a stored counter survives even if the process ends
   * right afterwards.
   */
  public void putString(String key, String value){
    editor.putString(key,value);
    editor.commit();
  }

  public void putInt(String key,int value){
    editor.putInt(key,value);
    editor.commit();
  }

  public void putBoolean(String key, Boolean value){
    editor.putBoolean(key,value);
    editor.commit();
  }

  /**
   * Missing keys read as false, -1 and null; UploadServiceHelper treats the -1 as meaning the
   * counter is not set.
   */
  public boolean getBoolean(String key) {
    return preferences.getBoolean(key, false);
  }

  public int getInt(String key){
    return preferences.getInt(key,-1);
  }

  public String getString(String key){
    return preferences.getString(key,null);
  }

  /**
   * Walks the keys twice: the first pass counts and logs them to size the array, and the second
   * fills it in iteration order. A null object gives null, and an empty one gives a zero-length
   * array.
   */
  public static String[] getKeys(JSONObject jobj) {
    String[] keys;
    if(jobj==null)
      return null;
    int cnt = 0,k=0;
    Iterator<String> itr = jobj.keys();
    Iterator<String> itr1 = jobj.keys();
    while(itr1.hasNext()){
      LogHelper.getInstance().logDebug("SharePrefs", "key :- "+itr1.next());
      ++cnt;
    }
    keys = new String[cnt];
    while(itr.hasNext()){
      keys[k++]=itr.next();
    }
    return keys;
  }

  /**
   * MODE_PRIVATE replaces any existing file of that name. A failure is only printed, so the caller
   * cannot tell whether the write happened.
   */
  public void writeJsonFile(Context context, JSONObject data,String orderFileName){

    try (FileOutputStream outputStream = context.openFileOutput(orderFileName, Context.MODE_PRIVATE)) {
      outputStream.write(data.toString().getBytes());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Existence is tested by opening the file, so any failure to open, not only absence, reports
   * false.
   */
  public boolean fileExists(Context context, String orderFileName){


    try {
      FileInputStream fileInputStream = context.openFileInput(orderFileName);
      fileInputStream.close();
      return true;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Lines are joined without separators, which JSON allows because line breaks only sit between
   * tokens. Null is returned when the file is missing, unreadable or not a JSON object.
   */
  public JSONObject readJsonFile(Context context, String orderFileName){

    try (FileInputStream fileInputStream = context.openFileInput(orderFileName)) {
      InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
      String line = null;
      StringBuilder builder = new StringBuilder();
      while ((line = bufferedReader.readLine()) != null) {
        builder.append(line);
      }
      return new JSONObject(builder.toString());
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * True only when the queue now has more entries than previousOrdersLength, for example 3 entries
   * against a previous 2; an equal or smaller count, or a missing notification_order key, gives
   * false.
   */
  public boolean hasMoreFiles(Context mContext,String orderFileName, int previousOrdersLength){

    try {

      JSONObject finalOrders = readJsonFile(mContext,orderFileName);
      // A missing or unreadable order file holds no more orders.
      if (finalOrders == null)
        return false;
      String ordersString = finalOrders.getString("notification_order");
      JSONArray orderArray = new JSONArray(ordersString);
      int currentsizeOfOrders = orderArray.length();
      if(currentsizeOfOrders > previousOrdersLength){
        return true;
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Entries are compared on orderId in queue order, and the first match returns true.
   */
  public boolean containsOrder(Context mContext, String orderFileName, int orderId){

    try{

      // If the file is not exist
      if(!fileExists(mContext,orderFileName))
        return false;

      JSONObject finalOrders = readJsonFile(mContext,orderFileName);
      String ordersString = finalOrders.getString("notification_order");
      JSONArray orderArray = new JSONArray(ordersString);
      for(int i=0; i < orderArray.length(); i++){
        JSONObject orderObj = orderArray.getJSONObject(i);
        if(orderObj.getInt("orderId") == orderId){
          return true;
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * position is zero-based. A missing file or an out-of-range position ends in the catch blocks,
   * and null is returned.
   */
  public JSONObject getOrderAt(Context mContext, String orderFileName, int position){

    try {
      JSONObject finalOrders = readJsonFile(mContext,orderFileName);
      String ordersString = finalOrders.getString("notification_order");
      JSONArray orderArray = new JSONArray(ordersString);
      return orderArray.getJSONObject(position);
    } catch (JSONException e) {
      e.printStackTrace();
    }catch(Exception e){
      e.printStackTrace();
    }
    return null;
  }

  public static void deleteFile(Context context , String fileName){
    context.deleteFile(fileName);
  }

  /**
   * Removes every key, so afterwards the -1 defaults come back and the upload counters read as
   * unset.
   */
  public void clearPreferences(){
    editor.clear();
    editor.commit();
  }
  /**
   * The auto-restart flag is read before the clear and written back after it. A flag that was
   * never set comes back stored as false.
   */
  public void resetPreservingAutoRestart(Context mContext) {
    boolean autoRestartSetting = StorageHelper.getInstance(mContext).getBoolean("isAutoRestartOn");
    clearPreferences();
    putBoolean("isAutoRestartOn", autoRestartSetting);
  }
}

/*
 * Forwards push alerts to Unity. On receive and on open, sendToUnity takes the com.parse.Data JSON
 * extra, extracts its alert text and starts a thread running Task, which retries delivery to the
 * ParseHandler object until the Unity native bridge answers. onPushReceive forwards before handing
 * the push to the base class. onPushOpen records the open, launches the activity chosen by
 * getActivity with the push extras, then forwards. After a successful send, Task cancels all of
 * the app's notifications.
 */
package com.briralia.diglid;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class FtFPushBroadcastReceiver extends ParsePushBroadcastReceiver {
    
    public final static String TAG = "com.briralia.diglid";

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Log.d(TAG, "<******>Received push: " + intent.getStringExtra("com.parse.Data"));
        
        sendToUnity(context, intent);
        
        super.onPushReceive(context, intent);
    }
    
    /**
     * Returns the empty string when data is not valid JSON or has no alert key, so Unity can be
     * sent an empty alert.
     */
    protected String getPushAlert(String data) {
        String pushAlert = "";
        
        JSONObject pushData;
        try {
            pushData = new JSONObject (data);
            if (pushData.has("alert")) {
                pushAlert = pushData.getString("alert");
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSONException: " + e.getMessage());
        }
        
        return pushAlert;
    }
    
    protected void sendToUnity(Context context, Intent i) {
        String jsonData = i.getStringExtra("com.parse.Data");
        Log.d(TAG, "<******>Push Raw Data: " + jsonData);
        
        // A missing or empty payload skips forwarding, and no thread is started.
        if (jsonData != null && (!jsonData.isEmpty())) {
            new Thread(new Task(context, getPushAlert(jsonData))).start();
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);

        Class<? extends Activity> cls = getActivity(context, intent);
        Intent activityIntent = new Intent(context, cls);
        activityIntent.putExtras(intent.getExtras());
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP drops
        // activities above an existing instance of the target.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(activityIntent);
        
        sendToUnity(context, intent);
    }
     
    class Task implements Runnable {
        protected String pushData;
        protected Context context;
        
        Task(Context context, String pushData){
            this.pushData = pushData;
            this.context = context;
        }
        
        public void run(){
            Log.d(TAG, "<******>Trying to give push to Unity: " + pushData);
            NotificationManager nMgr;
            // i runs from 0 to 10, giving up to eleven attempts, each after a one-second sleep,
            // about eleven seconds in all; if every attempt fails, the thread ends without
            // delivering.
            for (int i=0; i<=10;i++){
                try {
                    Thread.sleep(1000);
                    try{
                        //This call will throw an UnsatisfiedLinkError if
                        //unity isnt ready yet
                        UnityPlayer.UnitySendMessage("ParseHandler", "AddNotification", pushData);
                        
                        if (context != null) {
                            nMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (nMgr != null) {
                                // cancelAll clears every notification this app has posted, not
                                // only the one for this push.
                                nMgr.cancelAll();
                            }
                        }
                        // Stops retrying after the first successful delivery.
                        return;
                    } catch(UnsatisfiedLinkError e){
                        Log.d(TAG, "<**>Unity not ready for notification, waiting:"+i);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop moves on to the next attempt.
                    e.printStackTrace();
                }
            }
        }
    }
}

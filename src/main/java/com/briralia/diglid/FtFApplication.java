/*
 * Starts Parse from an application id and client key kept in private preferences, so the service
 * comes up at app start once the pair is saved, or right after StoreParseData saves it.
 * initParseIfReady reads both keys, initializes only when both exist, then subscribes to the
 * channel named by the empty string and logs the outcome. AnalyticsEvent sends a named event
 * tagged with the Android platform.
 */
package com.briralia.diglid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.Map;

public class FtFApplication extends Application {
    
    protected static final String TAG="com.briralia.diglid";
    
    /**
     * Set true when both keys are found, just before Parse.initialize.
     */
    protected static boolean sParseInitialized = false;
    
    @SuppressWarnings("deprecation")
    protected static void initParseIfReady (Context context) {
        
        SharedPreferences dataManager = context.getSharedPreferences("pdat", Context.MODE_PRIVATE);
        
        String applicationId = dataManager.getString("aid", null);
        String clientKey = dataManager.getString("cid", null);
        
        // A missing key leaves Parse untouched, as at a first launch before StoreParseData has
        // run.
        if (applicationId != null && clientKey != null) {
            Log.d(TAG, "<*>Starting up Parse...");
            sParseInitialized = true;
            Parse.initialize(context, applicationId,clientKey);
            ParsePush.subscribeInBackground("", new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d(TAG, "Successfully subscribed to the broadcast channel.");
                    } else {
                        Log.e(TAG, "Failed to subscribe for push", e);
                    }
                }
            });
        }
    }
    
    public static void StoreParseData (Context context, String applicationId, String clientKey) {
        
        SharedPreferences dataManager = context.getSharedPreferences("pdat", Context.MODE_PRIVATE);
        SharedPreferences.Editor dataEditor = dataManager.edit();
        
        dataEditor.putString("aid", applicationId);
        dataEditor.putString("cid", clientKey);
        
        // commit writes synchronously, so both keys are stored before initParseIfReady reads them
        // back below.
        dataEditor.commit();
        
        initParseIfReady(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        initParseIfReady(this);
    }
    
    public static void AnalyticsEvent(String event, String extra) {
        Map<String, String> analyticsData = new HashMap<String, String>();
        analyticsData.put("platform", "Android");
        // A null or empty extra leaves the map with only the platform entry.
        if (extra != null && extra.length() > 0) {
            analyticsData.put("extra", extra);
        }
        ParseAnalytics.trackEventInBackground(event, analyticsData);
    }
}

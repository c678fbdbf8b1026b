/*
 * Background service that keeps a partial wake lock from onCreate to onDestroy and calls the
 * native Proxy.start on every start command, printing and swallowing anything it throws.
 * START_STICKY asks Android to recreate the service after the process is killed, and onBind
 * returns null, so clients can only start it, not bind to it.
 */
package ru.oblatec.mobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Works in backgroud. Ensures that messages would be received.
 */

public class NetworkService extends Service {
    /**
     * Created and acquired in onCreate, released in onDestroy; onDestroy therefore depends on
     * onCreate having run.
     */
    private PowerManager.WakeLock wl;
    
    private static void log(String inText)
    {
        Log.w("NetworkService", inText);
    }
    
    @Override
    public void onCreate(){
        log("NetworkService created");
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Network Service Wake Lock");
        wl.acquire();  // Prevent device from sleep
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        log("NetworkService bind");
        return null;
    }
  
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("NetworkService start command");
        
        try {
        	Proxy.start();
        } catch(Throwable e) {
        	e.printStackTrace();
        }
        
        return START_STICKY;
    }
  
    @Override
    public void onDestroy() {
        log("NetworkService destroyed");
        wl.release();
    }

    /**
     * Only logs; the argument is ignored.
     */
    public static void notify(String s)
    {
        log("NetworkService notify");
    }
}

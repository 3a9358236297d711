package ca.brivaria.unityplayeractivity;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The app's launcher activity: runs Unity's player and records the timing that UnityBridge reports.
 */
public class ZendezoPlayerActivity extends UnityPlayerActivity {
    /** Milliseconds that onCreate took. */
    public static long onCreateTime;
    /** Milliseconds that onStart took. */
    public static long onStartTime;
    /** Stack trace of the onCreate call, a frame per line. */
    public static String createStacktrace;
    private static long createStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        createStart = SystemClock.elapsedRealtime();
        createStacktrace = Log.getStackTraceString(new Throwable("onCreate"));
        super.onCreate(savedInstanceState);
        onCreateTime = SystemClock.elapsedRealtime() - createStart;
    }

    @Override
    protected void onStart() {
        long startStart = SystemClock.elapsedRealtime();
        super.onStart();
        onStartTime = SystemClock.elapsedRealtime() - startStart;
    }

    /** Milliseconds since onCreate began. */
    public static long GetElapsedTime() {
        return SystemClock.elapsedRealtime() - createStart;
    }
}

package ca.brivaria;

import android.content.Context;
import android.content.Intent;

import ca.brivaria.supportwebview.SupportWebView;
import ca.brivaria.unityplayeractivity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its users run it; not a test. Android (Robolectric) launches the package's
 * launch intent, then this does Unity's part: the timing reports, then open, eval and close with
 * the URL and script given as -Durl and -Dscript. Unity's stand-in prints what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();

        UnityBridge.SendUnityMessage("Bridge", "ReceiveDisplayTime", "");
        UnityBridge.SendUnityMessage("Bridge", "GetStackTrace", "");
        SupportWebView.open(System.getProperty("url", "https://example.com/"));
        SupportWebView.eval(System.getProperty("script", "document.title"));
        SupportWebView.close();
    }
}

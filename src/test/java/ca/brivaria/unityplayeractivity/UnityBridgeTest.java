/*
 * Tests the launcher wiring and UnityBridge. The launch intent must resolve to
 * ZendezoPlayerActivity, which becomes Unity's current activity and records its create trace.
 * UnityBridge's messages reach Unity through UnitySendMessage and are read back with UnityLog.
 */
package ca.brivaria.unityplayeractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import ca.brivaria.supportwebview.UnityLog;
import ca.brivaria.zendezo.R;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    @Test
    public void launcherStartsTheUnityPlayerActivity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package's launch intent names ZendezoPlayerActivity, so that is the activity users
        // start.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ZendezoPlayerActivity.class.getName(), launch.getComponent().getClassName());

        ZendezoPlayerActivity activity = Robolectric.buildActivity(ZendezoPlayerActivity.class, launch).setup().get();

        // Creating it makes it Unity's current activity, which SupportWebView.open needs.
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("Zendezo", app.getString(R.string.app_name));
        assertEquals("Zendezo", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        // The trace is taken inside onCreate, so it names that frame.
        assertTrue(ZendezoPlayerActivity.createStacktrace.contains("ZendezoPlayerActivity.onCreate("));
    }

    @Test
    public void messageWithResultReturnsTheLastStoredResult() {
        UnityBridge bridge = UnityBridge.instance();
        // instance returns one shared bridge.
        assertSame(bridge, UnityBridge.instance());

        // Before any result is stored, the call returns an empty string; afterwards it returns the
        // last stored result, and every call still sends its message to Unity.
        assertEquals("", bridge.UnitySendMessageExtension("Inventory", "Count", "coins"));
        bridge.receiveResult("42");
        assertEquals("42", bridge.UnitySendMessageExtension("Inventory", "Count", "gems"));

        assertEquals(Arrays.asList("Inventory.Count: coins", "Inventory.Count: gems"), UnityLog.received());
    }

    @Test
    public void timingReportsSendElapsedTimeAndCreateTrace() {
        long before = SystemClock.elapsedRealtime();
        Robolectric.buildActivity(ZendezoPlayerActivity.class).setup();
        // Robolectric's clock is paused, so sleep advances it by exactly 250 ms, giving a lower
        // bound; since, read afterwards, is the upper bound.
        SystemClock.sleep(250);
        long since = SystemClock.elapsedRealtime() - before;

        UnityBridge.SendUnityMessage("Timing", "ReceiveDisplayTime", "");
        UnityBridge.SendUnityMessage("Timing", "GetStackTrace", "");

        // The display-time message holds, separated by spaces, the time elapsed since onCreate
        // began and then onCreate's own duration.
        String[] times = UnityLog.received().get(0).split(" ");
        assertEquals("Timing.ReceiveDisplayTime:", times[0]);
        assertTrue(Long.parseLong(times[1]) >= 250 && Long.parseLong(times[1]) <= since);
        assertEquals(String.valueOf(ZendezoPlayerActivity.onCreateTime), times[2]);
        String trace = UnityLog.received().get(1);
        // The trace message leads with both durations, then the create stack trace, one
        // tab-indented frame per line.
        assertTrue(trace, trace.startsWith("Timing.GetStackTrace: Bridge: onCreate " + times[2] + "ms, onStart " + ZendezoPlayerActivity.onStartTime + "ms, Create Trace: java.lang.Throwable"));
        assertTrue(trace, trace.contains("\tat ca.brivaria.unityplayeractivity.ZendezoPlayerActivity.onCreate("));
    }

    @Test
    public void unknownMethodSendsNothing() {
        // A method name one letter short of a known one does not match, so nothing is sent.
        UnityBridge.SendUnityMessage("Timing", "ReceiveDisplayTim", "");
        assertEquals(Collections.emptyList(), UnityLog.received());
    }
}

package ca.brivaria.supportwebview;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** What Unity received: the stand-in logs each UnitySendMessage as "receiver.method: text". */
public final class UnityLog {
    private UnityLog() {}

    public static List<String> received() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}

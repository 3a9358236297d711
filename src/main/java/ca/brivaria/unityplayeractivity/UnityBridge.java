/*
 * Forwards messages from Android Java code to Unity scripts through UnityPlayer.UnitySendMessage,
 * sharing one lazily created bridge instance. UnitySendMessageExtension sends a message and
 * returns whatever receiveResult last stored, which starts as an empty string. SendUnityMessage
 * replies to two method names with timing data read from ZendezoPlayerActivity.
 */
package ca.brivaria.unityplayeractivity;

import com.unity3d.player.UnityPlayer;

public final class UnityBridge {
    public static UnityBridge _instance=null;

    String msgResults ="";
    public UnityBridge() {
    }

    public static UnityBridge instance() {
        if(_instance == null) {
            _instance = new UnityBridge();
        }

        return _instance;
    }

    public String UnitySendMessageExtension(String gameObject, String methodName, String parameter)
    {
        UnityPlayer.UnitySendMessage(gameObject, methodName, parameter);

        return msgResults;
    }

    void receiveResult(String result)
    {
        msgResults = result;
    }//_receiveResult

     // Send Message to Unity Script
    public static void SendUnityMessage(String gameObject, String methodName, String parameter) {
        // Any method name other than the two cases sends nothing.
        switch (methodName)
        {
            case "ReceiveDisplayTime":
                // The payload is the elapsed time and onCreateTime, joined by a single space.
                UnityPlayer.UnitySendMessage(gameObject, methodName,ZendezoPlayerActivity.GetElapsedTime() + " " + ZendezoPlayerActivity.onCreateTime);
                break;
            case "GetStackTrace":
                UnityPlayer.UnitySendMessage(gameObject, methodName,"Bridge: onCreate " + ZendezoPlayerActivity.onCreateTime + "ms, onStart " + ZendezoPlayerActivity.onStartTime + "ms, Create Trace: " + ZendezoPlayerActivity.createStacktrace);
                break;
        }
    }//_SendUnityMessage
}

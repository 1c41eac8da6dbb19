/*
 * The README's Unity example: does a Unity game's part on Robolectric, against the ad-server
 * stand-in that it starts: a CallbackInterface that prints each call, then UnityWrapper's own calls
 * for a banner, an interstitial and a rewarded placement, and Record. Where Android would start
 * the RendererActivity that the wrapper asks for, the example starts it.
 *   mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package examples;

import static com.evrovel.sdk.TestSupport.Await;
import static com.evrovel.sdk.TestSupport.PostMessage;
import static com.evrovel.sdk.TestSupport.StartRenderer;
import static com.evrovel.sdk.TestSupport.WebViewOf;

import android.app.Activity;

import com.evrovel.sdk.TestSupport;
import com.evrovel.sdk.Unity.CallbackInterface;
import com.evrovel.sdk.Unity.UnityWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;

/**
 * One Robolectric test that drives UnityWrapper as a game would, printing each callback and
 * waiting on the recorded strings.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /** The game's side: prints and keeps each call. */
    public static class UnityCallback implements CallbackInterface {
        public final List<String> _calls = new CopyOnWriteArrayList<>();

        void Call(String call) {
            System.out.println("unity: " + call);
            _calls.add(call);
        }

        public void IOnReady(String configuration) { Call("IOnReady " + configuration); }
        public void IOnInsights(int insightType, int insightSubType, String data) { Call("IOnInsights " + insightType + " " + insightSubType + " " + data); }
        public void IOnBid(String id, float price, int errorCode) { Call("IOnBid " + id + " " + price + " " + errorCode); }
        public void IOnLoadStart(String id) { Call("IOnLoadStart " + id); }
        public void IOnLoadFail(String id, int errorCode, String message) { Call("IOnLoadFail " + id + " " + errorCode); }
        public void IOnLoad(String id, int width, int height) { Call("IOnLoad " + id + " " + width + "x" + height); }
        public void IOnShowFail(String id, int errorCode, String message) { Call("IOnShowFail " + id + " " + errorCode); }
        public void IOnShow(String id) { Call("IOnShow " + id); }
        public void IOnClick(String id) { Call("IOnClick " + id); }
        public void IOnClose(String id) { Call("IOnClose " + id); }
        public void IOnReward(String id) { Call("IOnReward " + id); }

        /**
         * Prefix match, so a wait on "IOnLoad banner-1" is met whatever width x height follows.
         * The space after IOnLoad keeps IOnLoadStart and IOnLoadFail from matching.
         */
        public boolean Has(String prefix) {
            return _calls.stream().anyMatch(call -> call.startsWith(prefix));
        }
    }

    @Test
    public void run() throws Exception {
        AdServer server = TestSupport.StartServer(1.5, "banner-1:banner", "inter-1:interstitial", "rewarded-1:rewarded");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityCallback callback = new UnityCallback();
        // The wrapper's constructor starts initialization, and nothing else is called until
        // IOnReady has arrived.
        UnityWrapper wrapper = new UnityWrapper(activity, "example-app", callback);
        Await(() -> callback.Has("IOnReady"));

        // The banner is created before its first Load; its show is waited for, while Hide and
        // Close are not waited on.
        wrapper.CreateBanner("banner-1", 2, false);
        wrapper.Load("banner-1");
        Await(() -> callback.Has("IOnLoad banner-1"));
        wrapper.Show("banner-1");
        Await(() -> callback.Has("IOnShow banner-1"));
        wrapper.Hide("banner-1");
        wrapper.Close("banner-1");

        // The two full-screen placements take the same steps: load, print CansShow, show, post
        // unload to the renderer, then wait for IOnClose with that id.
        for (String id : new String[]{"inter-1", "rewarded-1"}) {
            wrapper.Load(id);
            Await(() -> callback.Has("IOnLoad " + id));
            System.out.println("unity: CansShow " + id + " = " + wrapper.CansShow(id));
            wrapper.Show(id);
            // The test starts the renderer that Show asks for and posts only the unload message,
            // so no click is made for these ads.
            PostMessage(WebViewOf(StartRenderer().get()), "unload");
            Await(() -> callback.Has("IOnClose " + id));
        }
        // An id the server was not started with. Its warnings are read from Robolectric's log
        // under the tag "Evrovel", which EvrovelPlugin.NLogW writes to.
        System.out.println("unity: CansShow unknown = " + wrapper.CansShow("unknown"));
        wrapper.Load("unknown");
        ShadowLog.getLogsForTag("Evrovel").forEach(log -> System.out.println("sdk: warning " + log.msg));

        wrapper.Record(1, 2, 3, "level done", 42, "{\"level\":3}");
        // Server events are matched on their event field. Record sends "record" through the
        // plugin's SendEvent, so this wait ends once the server has stored that event.
        Await(() -> server._events.stream().anyMatch(event -> "record".equals(event.optString("event"))));
        server.Stop();
    }
}

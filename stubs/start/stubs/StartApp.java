// Starts the app under Robolectric, which stands in for the Android device, with the stand-ins
// of stubs/ on 127.0.0.1, and prints what its first screen shows. Not a test: run it with
// `mvn -B test -Dtest=StartApp` (the README's start command).
package stubs;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.calvelio.rummyvilla.R;
import in.calvelio.rummyvilla.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final GameServer gameServer;
    private static final VendorServer vendorServer = new VendorServer();

    static {
        try {
            gameServer = new GameServer();
            vendorServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("rummy.server.host", "127.0.0.1");
        System.setProperty("rummy.server.port", String.valueOf(gameServer.getPort()));
        System.setProperty("tripod.api.url", vendorServer.getUrl());
        System.setProperty("tripod.leap.url", vendorServer.getLeapUrl());
    }

    @Test
    public void start() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        print("First screen", activity.getWindow().getDecorView());
        gameServer.waitForRequests(1, 5000);
        activity.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print("After a tap on More", activity.getWindow().getDecorView());
        gameServer.stop();
        vendorServer.stop();
    }

    private static void print(String title, View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println(title + ":" + text);
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as its launcher does and prints the text the screen shows:
 * {@code mvn -q test -Dtest=AppStart -Dscreen=Audio184861} (the launcher when no screen is named).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        Application app = RuntimeEnvironment.getApplication();
        // The services a screen binds, bound as the system would.
        bind(app, new Intent(app.getPackageName() + ".audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(app, new Intent(app, AudioCacheService.class), AudioCacheService.class);
        Activity activity = Robolectric.setupActivity(type);
        // Runs the services the screen started, as the system would, and lets their work reach the screen.
        for (int i = 0; i < 20; i++) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists a bind among the started services; a bind starts no command.
                if (isBind(started)) continue;
                Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                        started).create().startCommand(0, 1);
            }
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
        List<String> shown = new ArrayList<>();
        collect(root, shown);
        System.out.println("== " + activity.getTitle() + " ==");
        for (String text : shown) System.out.println(text);
        assertTrue(!shown.isEmpty());
    }

    private static final List<Intent> BINDS = new ArrayList<>();

    private static boolean isBind(Intent started) {
        for (Intent bind : BINDS) {
            if (bind.filterEquals(started)) return true;
        }
        return false;
    }

    private static void bind(Application app, Intent intent, Class<? extends Service> type) {
        BINDS.add(intent);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private static void collect(View view, List<String> shown) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), shown);
        }
    }
}

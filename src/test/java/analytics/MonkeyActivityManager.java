package analytics;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * A device driven by a monkey test.
 */
@Implements(ActivityManager.class)
public class MonkeyActivityManager extends ShadowActivityManager {

    @Implementation
    protected static boolean isUserAMonkey() {
        return true;
    }
}

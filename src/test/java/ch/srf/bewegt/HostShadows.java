package ch.srf.bewegt;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Pass-through shadows (listed in robolectric.properties) so that the host runs the real
 * TabHost -> LocalActivityManager path: MainActivity's tabs start their activities as on a device,
 * with the tab host as their parent.
 */
public final class HostShadows {

    @Implements(ActivityGroup.class)
    public static class PassThroughActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class PassThroughTabActivity extends PassThroughActivityGroup {
    }

    @Implements(TabHost.class)
    public static class PassThroughTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PassThroughTabSpec {
    }

    /** A child started by the tab host keeps the parent that the real Activity.attach gave it. */
    @Implements(Activity.class)
    public static class ActivityWithRealParent extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : reflector(ActivityParent.class, real).getParent();
        }
    }

    @ForType(Activity.class)
    interface ActivityParent {
        @Direct
        Activity getParent();
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}

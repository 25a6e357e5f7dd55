package com.altetia.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's own parts, registered in robolectric.properties: Robolectric's shadows of TabHost, TabSpec, TabActivity
 * and ActivityGroup replace the real classes, so these shadows implement nothing and let the real Android code run;
 * children started by LocalActivityManager find their real parent; started and bound services are carried out.
 */
public final class HostShadows {
    private HostShadows() {
    }

    @Implements(TabHost.class)
    public static class PassTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PassTabSpec {
    }

    /** Gives a child activity its real parent and sends its finish() to the parent's finishFromChild. */
    @Implements(Activity.class)
    public static class ChildActivity extends ShadowActivity {
        @Implementation
        @Override
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }

        @Implementation
        @Override
        protected void finish() {
            super.finish();
            Activity parent = getParent();
            if (parent != null) {
                parent.finishFromChild(realActivity);
            }
        }
    }

    @Implements(ActivityGroup.class)
    public static class PassActivityGroup extends ChildActivity {
    }

    @Implements(TabActivity.class)
    public static class PassTabActivity extends ChildActivity {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandboxActivities {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** startService and bindService are carried out as the system would: the service is created once, on the main looper. */
    @Implements(className = "android.app.ContextImpl")
    public static class Services extends ShadowContextImpl {
        static final Map<String, Service> running = new HashMap<>();

        @Resetter
        public static void reset() {
            ShadowContextImpl.reset();
            running.clear();
        }

        static Service service(Intent intent) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                component = Host.app().getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
            }
            Service service = running.get(component.getClassName());
            if (service == null) {
                try {
                    Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                    service = Robolectric.buildService(type, intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(component.getClassName(), service);
            }
            return service;
        }

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            // An app that targets an API below 21 may start a service by an implicit intent: the system resolves it
            Intent explicit = intent.getComponent() != null || Host.app().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP
                    ? intent : new Intent(intent).setComponent(
                            Host.app().getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName());
            ComponentName name = super.startService(explicit);
            new Handler(Looper.getMainLooper()).post(() -> service(explicit).onStartCommand(explicit, 0, 1));
            return name;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Service service = service(intent);
                connection.onServiceConnected(new ComponentName(service, service.getClass()), service.onBind(intent));
            });
            return true;
        }
    }
}

package com.altetia.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TabHost;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's own parts, registered in robolectric.properties: Robolectric's shadows of TabHost, TabSpec, TabActivity
 * and ActivityGroup replace the real classes, so these shadows implement nothing and let the real Android code run;
 * children started by LocalActivityManager find their real parent; started and bound services are carried out; the
 * device's camcorder writes what it recorded.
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

    /** Gives a child activity its real parent and sends its finish() to the parent's finishFromChild; remembers which
     *  child asked for a result, which Robolectric drops, so that the host hands the result back to that child. */
    @Implements(Activity.class)
    public static class ChildActivity extends ShadowActivity {
        static final Map<Intent.FilterComparison, Activity> requesters = new HashMap<>();

        @Implementation
        protected void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
            if (requestCode >= 0) {
                requesters.put(new Intent.FilterComparison(intent), child);
            }
            Shadow.directlyOn(realActivity, Activity.class, "startActivityFromChild", ClassParameter.from(Activity.class, child),
                    ClassParameter.from(Intent.class, intent), ClassParameter.from(int.class, requestCode),
                    ClassParameter.from(Bundle.class, options));
        }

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

    /** The device's camera and encoder: when the recording stops, its file is at the output path the app gave, an MPEG-4
     *  file (its type box, then a media data box of 1,000 bytes per second recorded). */
    @Implements(MediaRecorder.class)
    public static class Camcorder extends ShadowMediaRecorder {
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = System.currentTimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            int media = (int) (System.currentTimeMillis() - started);
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()))) {
                out.writeInt(20);
                out.writeBytes("ftypisom");
                out.writeInt(0x200);
                out.writeBytes("isom");
                out.writeInt(8 + media);
                out.writeBytes("mdat");
                out.write(new byte[media]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

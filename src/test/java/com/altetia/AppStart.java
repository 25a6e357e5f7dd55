package com.altetia;

import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=AppStart` starts the app as a tap on its icon would, follows it to the screen where
 * it waits for the user, prints each screen's activity and visible texts and saves it as target/screens/NN-Name.png.
 * The stand-ins start first: the stack (with the first native call) and the HTTP backend, which the app's URLs point at.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.start();
        Host host = new Host();
        host.onScreen = activity -> {
            try {
                String name = activity.getClass().getSimpleName();
                System.out.println("screen " + host.save(activity.getWindow().getDecorView(), name) + ": " + name);
                System.out.println("  texts: " + Host.texts(activity));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        };
        host.launch(Host.launcherIntent());
        System.out.println("waiting for the user on " + host.top().getClass().getSimpleName());
    }
}

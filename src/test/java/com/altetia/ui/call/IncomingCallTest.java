package com.altetia.ui.call;

import static com.altetia.ui.call.CallSteps.ANNA;
import static com.altetia.ui.call.CallSteps.BEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class IncomingCallTest {
    private final Host host = new Host();

    @Test
    public void explore() {
        Activity frame = host.loggedOn();
        StackServer server = StackServer.get();
        int call = server.incomingCall(ANNA, 0);
        Activity ring = host.followTo(IncomingCallActivity.class);
        System.out.println("RING " + Host.texts(ring));
        ring.findViewById(R.id.btnincommingUpcall).performClick();
        Activity top = host.follow();
        System.out.println("TOP " + top + " call tab " + Host.tabScreen(frame, "Call"));
        Activity voice = Host.tabScreen(frame, "Call");
        System.out.println("TICK " + Host.await(() -> Host.texts(voice).toString().contains("00:0"), 5000) + Host.texts(voice));
        server.hangUp(ANNA);
        System.out.println("END " + Host.await(() -> host.follow() != null && !(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity), 8000));
        server.giveUpMillis = 300;
        server.incomingCall(BEN, 0);
        ring = host.followTo(IncomingCallActivity.class);
        System.out.println("RING2 " + Host.texts(ring));
        Activity r2 = ring;
        System.out.println("GONE " + Host.await(() -> host.follow() != r2, 5000) + host.top());
        System.out.println("HIST " + CallSteps.history());
    }
}

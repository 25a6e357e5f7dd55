package com.altetia.standin;

import com.altetia.host.HostShadows;
import com.altetia.ui.call.VideoCallActivity;
import com.altetia.ui.call.VideoConferenceActivity;
import com.altetia.ui.call.VideoTestActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libvp's video natives that the video screens declare themselves (JNI methods of VideoCallActivity,
 * VideoConferenceActivity and VideoTestActivity): the own camera frame goes to the stack stand-in, which hands back
 * the far side's latest frame on the video buffer (StackCalls.videoFrame), or, for the video test, the own frame
 * after the codec's round trip (StackCalls.loopback). Registered in robolectric.properties.
 */
public final class VideoShadows {
    private VideoShadows() {
    }

    @Implements(VideoCallActivity.class)
    public static class CallVideo extends HostShadows.ChildActivity {
        @Implementation
        protected byte[] SendVideo(byte[] frameData, int frameSize, int buffer, int width, int height) {
            return StackServer.get().videoFrame(buffer);
        }
    }

    @Implements(VideoConferenceActivity.class)
    public static class ConferenceVideo extends HostShadows.ChildActivity {
        @Implementation
        protected byte[] SendVideo(byte[] data, int size, int cBuffer, int width, int height) {
            return StackServer.get().videoFrame(cBuffer);
        }

        @Implementation
        protected byte[] getVideo(int cBuffer) {
            return StackServer.get().videoFrame(cBuffer);
        }
    }

    @Implements(VideoTestActivity.class)
    public static class TestVideo extends HostShadows.ChildActivity {
        @Implementation
        protected void InitVideo() {
            StackServer.get().initVideoTest();
        }

        @Implementation
        protected void StopVideo() {
            StackServer.get().stopVideoTest();
        }

        @Implementation
        protected byte[] SendVideo(byte[] rawframe, int framesize, int mode) {
            return StackServer.get().loopback(rawframe, framesize);
        }

        @Implementation
        protected void RotateVideo(int rotation) {
            StackServer.get().rotateVideoTest(rotation);
        }
    }
}

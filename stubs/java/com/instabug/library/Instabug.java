/*
 * Stand-in for Instabug (in-app feedback SDK): keeps its settings and the identified user; invoke
 * records the request, no feedback screen or service exists here.
 */
package com.instabug.library;

import android.app.Application;

import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.invocation.InstabugInvocationMode;

/**
 * Settings go into static fields that this stub never reads back, and invoke only records the
 * mode, while the library's invoke opens its feedback screen.
 */
public class Instabug {
    private static InstabugInvocationEvent sInvocationEvent = InstabugInvocationEvent.SHAKE;
    private static boolean[] sAttachmentTypes = {true, true, true, true, true};
    private static boolean sEmailFieldVisible = true;
    private static boolean sConversationSounds;
    private static int sShakingThreshold;
    private static String sUserName;
    private static String sUserEmail;
    private static InstabugInvocationMode sLastInvocation;

    public static void changeInvocationEvent(InstabugInvocationEvent event) {
        sInvocationEvent = event;
    }

    public static void setAttachmentTypesEnabled(boolean initialScreenshot, boolean extraScreenshot,
                                                 boolean galleryImage, boolean voiceNote, boolean screenRecording) {
        sAttachmentTypes = new boolean[]{initialScreenshot, extraScreenshot, galleryImage, voiceNote, screenRecording};
    }

    public static void setEmailFieldVisibility(boolean visible) {
        sEmailFieldVisible = visible;
    }

    public static void setShouldPlayConversationSounds(boolean play) {
        sConversationSounds = play;
    }

    public static void setShakingThreshold(int threshold) {
        sShakingThreshold = threshold;
    }

    public static void identifyUser(String name, String email) {
        sUserName = name;
        sUserEmail = email;
    }

    public static void invoke(InstabugInvocationMode mode) {
        sLastInvocation = mode;
    }

    public static class Builder {
        private final Application mApplication;
        private final String mToken;
        private InstabugInvocationEvent mEvent = InstabugInvocationEvent.SHAKE;

        public Builder(Application application, String token) {
            mApplication = application;
            mToken = token;
        }

        public Builder setInvocationEvent(InstabugInvocationEvent event) {
            mEvent = event;
            return this;
        }

        /**
         * Only the invocation event is applied here, while the library's build starts the SDK with
         * the application and token.
         */
        public Instabug build() {
            sInvocationEvent = mEvent;
            return new Instabug();
        }
    }
}

// Stand-in for the maker's statistics SDK (not that SDK): a plain in-process recorder of the
// events the app reports, so tests can read them. Nothing is sent anywhere.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StatService {
    private static final List<String> sEvents = new ArrayList<String>();
    private static boolean sDebug;
    private static int sExceptionMode;

    /** Turns on statistics for the app; the mode is kept as given. */
    public static synchronized void setOn(Context context, int exceptionMode) {
        sExceptionMode = exceptionMode;
    }

    /** With debug on, every recorded event is also logged. */
    public static synchronized void setDebugOn(boolean debug) {
        sDebug = debug;
    }

    /** Records one event: the id, plus ":" and the label when the label is not empty. */
    public static synchronized void onEvent(Context context, String eventId, String label) {
        String event = (label == null || label.length() == 0) ? eventId : eventId + ":" + label;
        sEvents.add(event);
        if (sDebug) {
            Log.d("StatService", "event " + event + " (mode " + sExceptionMode + ")");
        }
    }

    /** For tests: a copy of the events recorded so far, oldest first. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(sEvents);
    }

    /** For tests: forgets the recorded events. */
    public static synchronized void clearEvents() {
        sEvents.clear();
    }
}

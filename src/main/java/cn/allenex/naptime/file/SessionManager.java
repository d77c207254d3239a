/*
 * Tracks open RecordSession objects in one process-wide list; both changes synchronize on the
 * instance, and RecordSession adds itself when opened and removes itself when closed.
 */
package cn.allenex.naptime.file;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the record sessions that are open. RecordSession registers itself in openSession and leaves
 * in closeSession.
 */
public class SessionManager {
    private static SessionManager mInstance;
    private final List<RecordSession> mSessions = new ArrayList<>();

    public static SessionManager getInstance() {
        if (mInstance == null) {
            synchronized (SessionManager.class) {
                if (mInstance == null) {
                    mInstance = new SessionManager();
                }
            }
        }
        return mInstance;
    }

    private SessionManager() {
    }

    public synchronized void registerSession(RecordSession session) {
        // A session registered twice stays listed once; contains compares with equals.
        if (!mSessions.contains(session)) {
            mSessions.add(session);
        }
    }

    public synchronized void unregisterSession(RecordSession session) {
        // Removing a session not listed does nothing.
        mSessions.remove(session);
    }
}

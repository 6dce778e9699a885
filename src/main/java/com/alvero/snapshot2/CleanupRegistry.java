/*
 * Runs a cleanup action after an object has become phantom-reachable. register wraps the object in
 * a PhantomReference tied to a shared queue. A daemon thread, started when the class loads, takes
 * each enqueued reference, drops it from the live set, clears it and runs its action. The action
 * must not hold the object, or the object never becomes phantom-reachable.
 */
package com.alvero.snapshot2;

import com.alvero.NamedWorkerThread;
import com.alvero.util.Logger2;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class CleanupRegistry {

    @NotNull
    private static final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();

    @NotNull
    private static final HashSet<CleanupRef<?>> liveRefs = new HashSet<>();

    private static class CleanupRef<T> extends PhantomReference<T> {

        final CleanupAction action;

        public CleanupRef(@NotNull T referent, @NotNull CleanupAction action) {
            super(referent, referenceQueue);
            this.action = action;
        }
    }

    /**
     * Callers can run concurrently, so additions go through a lock on liveRefs, which the cleaner
     * thread also takes.
     */
    public static <T> void register(@NotNull T object, @NotNull CleanupAction action) {
        CleanupRef<T> cleanupRef = new CleanupRef<>(object, action);
        synchronized (liveRefs) {
            liveRefs.add(cleanupRef);
        }
    }

    static {
        NamedWorkerThread thread = new NamedWorkerThread("CP-Cleaner") {
            @Override
            public void run() {
                while (true) {
                    try {
                        // remove() blocks until a reference is enqueued. Any Throwable, including
                        // one thrown by an action, is logged and the loop goes on, so one failing
                        // action does not stop later cleanups.
                        CleanupRef<?> ref = (CleanupRef<?>) referenceQueue.remove();
                        synchronized (liveRefs) {
                            liveRefs.remove(ref);
                        }
                        ref.clear();
                        ref.action.run();
                    } catch (Throwable e) {
                        Logger2.Log.error(e);
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public interface CleanupAction {

        void run() throws Exception;

    }
}

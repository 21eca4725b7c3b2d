/*
 * Tracks the single lock activity of this app through Application lifecycle callbacks and exposes
 * its state as static volatile flags shared by every caller. An activity counts as the lock
 * activity when its class name equals the app package plus ".LockActivity"; on creation the
 * monitor keeps a weak reference to it, takes the locked package from its intent extra and resets
 * all flags. Resume and pause toggle resumed, and requestLock marks the lock shown through
 * TileActionBridge at once if the activity is resumed, or else two frames after its next resume.
 * Destruction clears the reference, package and request, and finishOnMain closes the activity's
 * task on the main thread.
 */
package app.syvoto.module;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.ref.WeakReference;

public final class LockActivityMonitor {
    public static final LockActivityMonitor INSTANCE = new LockActivityMonitor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stops register from adding the callbacks a second time.
     */
    private static volatile boolean registered;
    private static volatile boolean resumed;
    private static volatile boolean lockRequested;
    private static volatile LockListener listener;
    private static volatile boolean unlocked;
    private static volatile String lockedPackage;
    /**
     * A weak reference, so the monitor never keeps a finished activity alive; once cleared, get
     * returns null and no activity matches it.
     */
    private static volatile WeakReference lockActivityRef;
    /**
     * Set at the first resume and not cleared by pause or destroy; only the creation of a new lock
     * activity resets it.
     */
    private static volatile boolean resumedOnce;
    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override // android.app.Application.ActivityLifecycleCallbacks
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            // A second creation replaces the tracked instance and resets every flag, including
            // unlocked.
            if (LockActivityMonitor.INSTANCE.isLockActivity(activity)) {
                LockActivityMonitor.lockActivityRef = new WeakReference(activity);
                Intent intent = activity.getIntent();
                // An intent without the extra leaves lockedPackage null.
                LockActivityMonitor.lockedPackage = intent != null ? intent.getStringExtra("com.syvoto.app.LOCK_PACKAGE") : null;
                LockActivityMonitor.unlocked = false;
                LockActivityMonitor.lockRequested = false;
                LockActivityMonitor.resumed = false;
                LockActivityMonitor.resumedOnce = false;
            }
        }

        @Override // android.app.Application.ActivityLifecycleCallbacks
        public void onActivityResumed(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            WeakReference weakReference = LockActivityMonitor.lockActivityRef;
            // Compares by identity with the tracked instance, so other activities of the app are
            // ignored.
            if ((weakReference != null ? (Activity) weakReference.get() : null) == activity) {
                LockActivityMonitor.resumed = true;
                LockActivityMonitor.resumedOnce = true;
                // Showing waits two frame callbacks and then checks resumed again, so a pause
                // during those frames stops it.
                if (LockActivityMonitor.lockRequested) {
                    Choreographer instance = Choreographer.getInstance();
                    instance.postFrameCallback(new Choreographer.FrameCallback() {
                        @Override // android.view.Choreographer.FrameCallback
                        public final void doFrame(long frameTimeNanos) {
                            waitOneMoreFrame(instance, frameTimeNanos);
                        }
                    });
                }
            }
        }

        // Checks again two frames later that the lock activity is still resumed.
        private void waitOneMoreFrame(Choreographer instance, long frameTimeNanos) {
            instance.postFrameCallback(new Choreographer.FrameCallback() {
                @Override // android.view.Choreographer.FrameCallback
                public final void doFrame(long nextFrameTimeNanos) {
                    showLockIfResumed(nextFrameTimeNanos);
                }
            });
        }

        // The frame time is not used; only the current resumed flag decides.
        private void showLockIfResumed(long frameTimeNanos) {
            if (LockActivityMonitor.INSTANCE.isResumed()) {
                TileActionBridge.INSTANCE.setLockShown(true);
            }
        }

        @Override // android.app.Application.ActivityLifecycleCallbacks
        public void onActivityPaused(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            WeakReference weakReference = LockActivityMonitor.lockActivityRef;
            if ((weakReference != null ? (Activity) weakReference.get() : null) == activity) {
                // Only resumed is cleared; lockRequested stays, so the next resume starts the
                // delayed showing again.
                LockActivityMonitor.resumed = false;
            }
        }

        @Override // android.app.Application.ActivityLifecycleCallbacks
        public void onActivityDestroyed(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            WeakReference weakReference = LockActivityMonitor.lockActivityRef;
            if ((weakReference != null ? (Activity) weakReference.get() : null) == activity) {
                // unlocked and resumedOnce are left as they are, so they can still be read after
                // the activity is gone.
                LockActivityMonitor.lockActivityRef = null;
                LockActivityMonitor.lockedPackage = null;
                LockActivityMonitor.lockRequested = false;
                LockActivityMonitor.resumed = false;
            }
        }

        @Override // android.app.Application.ActivityLifecycleCallbacks
        public void onActivityStarted(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
        }

        @Override // android.app.Application.ActivityLifecycleCallbacks
        public void onActivityStopped(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
        }

        @Override // android.app.Application.ActivityLifecycleCallbacks
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(outState, "outState");
        }
    };

    private LockActivityMonitor() {
    }

    public final void register(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        // Repeated calls do nothing until unregister clears the flag.
        if (registered) {
            return;
        }
        application.registerActivityLifecycleCallbacks(callbacks);
        registered = true;
    }

    public final void unregister(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        if (registered) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
            registered = false;
        }
    }

    /**
     * Stays true until a new lock activity is created.
     */
    public final void markUnlocked() {
        unlocked = true;
    }

    public final void requestLock() {
        lockRequested = true;
        // When the activity is not resumed yet, onActivityResumed performs the showing later
        // because lockRequested is now set.
        if (resumed) {
            TileActionBridge.INSTANCE.setLockShown(true);
        }
    }

    public final void finishOnMain() {
        // Callable from any thread; the activity is looked up only when the runnable runs, so one
        // destroyed in the meantime is skipped.
        mainHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                LockActivityMonitor.finishLockActivity();
            }
        });
    }

    // Finishes the lock activity's task without a transition animation.
    private static final void finishLockActivity() {
        Activity activity;
        WeakReference weakReference = lockActivityRef;
        if (weakReference == null || (activity = (Activity) weakReference.get()) == null) {
            return;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 34 the close transition is overridden before finishing; older versions call
        // overridePendingTransition after finishAndRemoveTask, and zero resources in both cases
        // mean no animation.
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
        }
        activity.finishAndRemoveTask();
        if (sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * False when no lock activity is tracked, when it has been collected, or when it is already
     * finishing.
     */
    public final boolean isLockActivityShowing() {
        WeakReference weakReference = lockActivityRef;
        if (weakReference == null) {
            return false;
        }
        Activity activity = (Activity) weakReference.get();
        if (activity != null) {
            return !activity.isFinishing();
        }
        return false;
    }

    public final boolean isUnlocked() {
        return unlocked;
    }

    public final String getLockedPackage() {
        return lockedPackage;
    }

    public final String lockActivityName(String appPackage) {
        Intrinsics.checkNotNullParameter(appPackage, "appPackage");
        // Example: "com.example" gives "com.example.LockActivity".
        return appPackage + ".LockActivity";
    }

    public final boolean hasResumed() {
        return resumedOnce;
    }

    public final boolean isResumed() {
        return resumed;
    }

    public final void notifyListener(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        // Read once into a local, so a concurrent setListener(null) between the check and the call
        // cannot cause a null dereference.
        LockListener lockListener = listener;
        if (lockListener != null) {
            lockListener.onLockPackage(packageName);
        }
    }

    public final void setListener(LockListener listener) {
        LockActivityMonitor.listener = listener;
    }

    private final boolean isLockActivity(Activity activity) {
        // Uses the exact runtime class name, so a class under another name never matches even if
        // it extends the lock activity.
        String name = activity.getClass().getName();
        String packageName = activity.getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
        return Intrinsics.areEqual(name, lockActivityName(packageName));
    }

    public interface LockListener {
        void onLockPackage(String packageName);
    }
}

/*
 * Decides when the lock should be checked for a package and stores the guard settings in the
 * "syvoto.guard" shared preferences. Grace periods are per-package deadlines on the
 * elapsedRealtime clock kept in graceUntil; shouldCheck skips packages still in grace and repeats
 * for the same package within 900 ms. allowTemporary and consumeTemporary give one package a
 * single-use pass valid for five seconds. The locked-package set is cached in a static field that
 * a preference listener, registered on the first read, drops when the stored set changes, so the
 * next read loads it again.
 */
package app.syvoto.module;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import kotlin.collections.SetsKt;

public final class LockGuard {
    public static final LockGuard INSTANCE = new LockGuard();
    // Package name to the elapsedRealtime() at which its grace period ends.
    private static final ConcurrentHashMap graceUntil = new ConcurrentHashMap();
    private static volatile String lastCheckedPackage;
    private static volatile long lastCheckTime;
    private static volatile Set lockedPackages;
    /**
     * SharedPreferences holds registered listeners only weakly, so this static field keeps the
     * listener from being collected.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Only one package can hold a temporary pass; a new allowTemporary call replaces it.
     */
    private static volatile String temporaryPackage;
    private static volatile long temporaryUntil;
    private static volatile String pendingPackage;

    private LockGuard() {
    }

    private final SharedPreferences getPrefs(Context context) {
        // Goes through the application context, so every caller reaches the same preferences
        // whatever context it passes.
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("syvoto.guard", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        return sharedPreferences;
    }

    public final void allowTemporary(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        temporaryPackage = packageName;
        // Example: called at elapsedRealtime 10000, the pass is valid while the clock is below
        // 15000.
        temporaryUntil = SystemClock.elapsedRealtime() + 5000L;
    }

    public final boolean consumeTemporary(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        // A different package leaves the pass in place; a matching one clears it even when it has
        // already expired.
        if (!Intrinsics.areEqual(temporaryPackage, packageName)) {
            return false;
        }
        temporaryPackage = null;
        return SystemClock.elapsedRealtime() < temporaryUntil;
    }

    // A null package name clears both the pending and the last checked package.
    public final void forgetPackage(String packageName) {
        if (packageName == null || Intrinsics.areEqual(pendingPackage, packageName)) {
            pendingPackage = null;
        }
        if (packageName == null || Intrinsics.areEqual(lastCheckedPackage, packageName)) {
            lastCheckedPackage = null;
        }
    }

    public final Set<String> getLockedPackages(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A cached set is returned without reading preferences or registering the listener.
        Set set = lockedPackages;
        if (set != null) {
            return set;
        }
        SharedPreferences prefs = getPrefs(context);
        // The listener is registered once, on the first cache miss, and kept for the life of the
        // process.
        if (preferenceListener == null) {
            SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
                public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
                    LockGuard.onPreferenceChanged(sharedPreferences, str);
                }
            };
            prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
            preferenceListener = onSharedPreferenceChangeListener;
        }
        Set<String> stringSet = prefs.getStringSet("locked_packages", SetsKt.emptySet());
        // Falls back to an empty set if preferences return null.
        Set result = stringSet == null ? SetsKt.emptySet() : stringSet;
        lockedPackages = result;
        return result;
    }

    // Drops the cached set when the stored locked packages change.
    private static final void onPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        if (Intrinsics.areEqual(str, "locked_packages")) {
            lockedPackages = null;
        }
    }

    public final boolean shouldCheck(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        if (isInGrace(packageName)) {
            return false;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Example: "a" checked at 1000 returns true; again at 1500 returns false because 500 <
        // 900; at 1900 returns true and restarts the window. A check of another package in between
        // replaces lastCheckedPackage, so "a" is checked again at once.
        if (Intrinsics.areEqual(lastCheckedPackage, packageName) && elapsedRealtime - lastCheckTime < 900L) {
            return false;
        }
        lastCheckedPackage = packageName;
        lastCheckTime = elapsedRealtime;
        return true;
    }

    public final boolean isInGrace(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Long until = (Long) graceUntil.get(packageName);
        if (until == null) {
            return false;
        }
        // Expired entries are removed only here, when they are looked up.
        if (SystemClock.elapsedRealtime() >= until.longValue()) {
            graceUntil.remove(packageName);
            return false;
        }
        return true;
    }

    public final void setGrace(String packageName, long graceDurationMillis) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        // Negative durations become 0, and 0 removes any running grace instead of adding one.
        long duration = RangesKt.coerceAtLeast(graceDurationMillis, 0L);
        if (duration == 0L) {
            graceUntil.remove(packageName);
        } else {
            graceUntil.put(packageName, Long.valueOf(SystemClock.elapsedRealtime() + duration));
        }
    }

    public final void removeGrace(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        graceUntil.remove(packageName);
    }

    public final void clearAll() {
        graceUntil.clear();
        lastCheckedPackage = null;
        pendingPackage = null;
        temporaryPackage = null;
    }

    // Stores the new grace length and shortens running grace periods that would outlast it.
    public final void setGraceMillis(Context context, long graceMillis) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Example: a new grace of 2000 at clock 10000 caps an entry ending at 15000 to 12000 and
        // leaves one ending at 11000 unchanged; 0 caps all of them to now, so they expire at the
        // next isInGrace.
        long duration = RangesKt.coerceAtLeast(graceMillis, 0L);
        getPrefs(context).edit().putLong("grace_millis", duration).apply();
        final long deadline = SystemClock.elapsedRealtime() + duration;
        graceUntil.replaceAll(new BiFunction() {
            @Override // java.util.function.BiFunction
            public final Object apply(Object obj, Object obj2) {
                return LockGuard.capGrace(deadline, (String) obj, (Long) obj2);
            }
        });
    }

    private static final Long capGrace(long deadline, String key, Long until) {
        // The key is not used; each entry is capped only by its own deadline.
        Intrinsics.checkNotNullParameter(key, "<unused var>");
        Intrinsics.checkNotNullParameter(until, "until");
        return Long.valueOf(Math.min(until.longValue(), deadline));
    }

    public final boolean isGuardEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The guard counts as enabled until it has been switched off once.
        return getPrefs(context).getBoolean("guard_enabled", true);
    }

    public final void setGuardEnabled(Context context, boolean enabled) {
        Intrinsics.checkNotNullParameter(context, "context");
        getPrefs(context).edit().putBoolean("guard_enabled", enabled).apply();
    }

    public final boolean isAppearanceLight(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Dark appearance is the default until light is stored.
        return getPrefs(context).getBoolean("appearance_light", false);
    }

    public final void setAppearanceLight(Context context, boolean light) {
        Intrinsics.checkNotNullParameter(context, "context");
        getPrefs(context).edit().putBoolean("appearance_light", light).apply();
    }

    public final void setPending(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        // Holds one package at a time; forgetPackage or clearAll clears it.
        pendingPackage = packageName;
    }

    public final void setLockedPackages(Context context, Set packages) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(packages, "packages");
        // The cache is set before the write. When the change listener fires it drops the cache,
        // and the next getLockedPackages reads the stored set again.
        lockedPackages = packages;
        getPrefs(context).edit().putStringSet("locked_packages", packages).apply();
    }
}

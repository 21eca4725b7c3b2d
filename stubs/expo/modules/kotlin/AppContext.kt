// Stand-in for the Expo runtime's AppContext, a host program that can't run here: the application's
// context and the activity in front, which it follows through the activity lifecycle.
package expo.modules.kotlin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

interface ActivityProvider {
    val currentActivity: Activity?
}

class AppContext(application: Application) : ActivityProvider {
    /**
     * In this stub, reactContext is the Application itself; in Expo it is React Native's
     * application context.
     */
    val reactContext: Context? = application
    val activityProvider: ActivityProvider? = this

    override var currentActivity: Activity? = null
        private set

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (currentActivity === activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }
}

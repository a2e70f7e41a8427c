/*
 * Turns activity start and stop callbacks into app-level foreground and background events by
 * counting started activities. register stores the listener and attaches the callbacks to the
 * Application. unregister detaches them but keeps the listener and the current count.
 */
package ai.cyrelio.analytics.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AppLifecycleHelper {
  public OnAppStatusListener listener;
  public Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

    // Activities started and not yet stopped. For example, A starts (1, foreground), B starts (2),
    // A stops (1), B stops (0, background), so switching between activities sends no event.
    public int mStartedCount = 0;

    @Override
    public void onActivityStarted(Activity activity) {
      // With a null listener the count still changes, so the 0 and 1 transitions stay accurate for
      // later events.
      if(++mStartedCount ==1 && null != listener){
        listener.onAppForeground();
      }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
      if(--mStartedCount ==0 && null != listener){
        listener.onAppBackground();
      }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  };

  public interface OnAppStatusListener {
    public void onAppForeground();
    public void onAppBackground();
  }

  public void register(Application app, OnAppStatusListener listener) {
    this.listener = listener;
    app.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
  }

  public void unregister(Application app) {
    app.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
  }
}

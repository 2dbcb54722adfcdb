/*
 * Drives the app once from outside. start resolves the launcher activity through the package
 * manager and builds it through its full lifecycle. It then runs two seconds of main-looper time
 * so the splash screen can ask for its next screen, and starts that screen itself. printTexts
 * walks the visible view tree depth first. The server lives only for this run and is stopped at
 * the end.
 */
package com.calbetro.wellet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbetro.stub.media.MediaStoreProvider;
import com.calbetro.stub.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start example, not a test: it plays the host. It starts the API stand-in on 127.0.0.1,
 * launches the manifest's launcher activity, lets the splash route (2 s of the main looper), and
 * prints which activity is showing and the texts on it. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class WelletStart {

  @Test
  public void start() throws Exception {
    // useForApp runs before any activity is built, so the app's requests reach this server.
    ApiServer server = ApiServer.start().useForApp();
    System.out.println("API stand-in at " + server.url());
    MediaStoreProvider.register();

    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // get(0) takes the first match and throws when the manifest declares no launcher activity.
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(launch, 0).get(0);
    Activity activity = start(Class.forName(launcher.activityInfo.name), launch);
    System.out.println("Launched " + activity.getClass().getSimpleName());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // Robolectric only records a started Intent and creates no activity, so the next screen is
    // built here by hand.
    Intent next = shadowOf(activity).getNextStartedActivity();
    if (next != null) {
      activity = start(Class.forName(next.getComponent().getClassName()), next);
    }
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Showing " + activity.getClass().getSimpleName() + ":");
    printTexts(activity.getWindow().getDecorView());
    server.stop();
  }

  @SuppressWarnings("unchecked")
  private static Activity start(Class<?> type, Intent intent) {
    return Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
  }

  private static void printTexts(View view) {
    // An invisible or gone view is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      // Text comes first; an empty view falls back to its hint in brackets, and a view with
      // neither prints nothing.
      String shown = text.getText().length() > 0 ? text.getText().toString()
          : text.getHint() == null ? "" : "(" + text.getHint() + ")";
      if (!shown.isEmpty()) {
        System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}

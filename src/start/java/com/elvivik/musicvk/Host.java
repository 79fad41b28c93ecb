package com.elvivik.musicvk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.VkApiServer;

/**
 * Does Android's part around the app under Robolectric, for the start and the tests: signs in as
 * the sign-in would, registers the bound PlayerService, launches activities and runs the main
 * thread until the app's network answers have arrived.
 */
public final class Host {
    /** The PlayerService that list adapters bind, created here as Android would. */
    public static PlayerService playerService;

    private Host() {
    }

    /** Starts the VK API stand-in and stores a token under "mysettings"/"Token". */
    public static Application signIn() throws Exception {
        VkApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().putString("Token", "stand-in-token").commit();
        playerService = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                playerService.onBind(null));
        return app;
    }

    public static <T extends Activity> T launch(Class<T> activity) {
        T started = Robolectric.buildActivity(activity).setup().get();
        idle();
        return started;
    }

    /** Runs what is due on the main thread, and the next frame. */
    public static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main thread until the condition holds, for ten seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The list on screen once its adapter is set and not empty. */
    public static ListView shownList(Activity activity) throws InterruptedException {
        waitFor(() -> {
            ListView list = activity.findViewById(R.id.listvieww);
            return list != null && list.getAdapter() != null && list.getChildCount() > 0;
        });
        return activity.findViewById(R.id.listvieww);
    }

    /** The titles of the rows the list shows. */
    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Types the query into the action bar's search field and submits it. */
    public static void search(Activity activity, String query) {
        idle();
        findSearchView(activity.getWindow().getDecorView()).setQuery(query, true);
    }

    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

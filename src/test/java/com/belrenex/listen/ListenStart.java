package com.belrenex.listen;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, run by the README's start command (not by the test command): the host's and
 * the page's part around the app, printing each snapshot the page would poll.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenStart {
    private static void print(String step, JSONObject snapshot) { System.out.println(step + ": " + snapshot); }

    @Test public void start() throws Exception {
        Harness run = new Harness(30, Path.of("stubs/audio"));
        try {
            System.out.println("page: " + shadowOf(run.web).getLastLoadedUrl());
            run.play(0, "");
            print("playQueue", run.playing());
            print("playing", run.until(s -> s.getLong("positionMs") > 1000));
            run.command("{\"action\":\"toggle\"}");
            print("toggle (pause)", run.until(s -> !s.getBoolean("playing")));
            run.command("{\"action\":\"toggle\"}");
            print("toggle (play)", run.playing());
            run.command("{\"action\":\"next\"}");
            print("next", run.until(s -> s.getString("title").equals("小兔子") && s.getBoolean("playing")));
            run.command("{\"action\":\"speed\",\"value\":2}");
            long start = SystemClock.uptimeMillis();
            print("speed 2", run.snapshot());
            print("speed 2, one second on", run.until(s -> SystemClock.uptimeMillis() - start >= 1000));
            run.command("{\"action\":\"seek\",\"value\":500}");
            print("seek 500", run.until(s -> s.getLong("positionMs") < 1000 && s.getBoolean("playing")));
        } finally {
            run.close();
        }
    }
}

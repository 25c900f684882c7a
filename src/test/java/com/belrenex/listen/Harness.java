package com.belrenex.listen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.AudioServer;

/** The host's part: the stub server, MainActivity's bridge, started intents delivered, the clock. */
class Harness {
    interface Condition { boolean test(JSONObject snapshot) throws Exception; }

    /** The stories: the first runs 100 s, so the clock can pass a lease's renewal and end in it. */
    static final Path AUDIO = audio();
    static final String QUEUE = "{\"tracks\":[{\"path\":\"睡前故事/大熊.wav\",\"name\":\"大熊\",\"modified\":%2$d},"
            + "{\"path\":\"睡前故事/小兔子.wav\",\"name\":\"小兔子\",\"modified\":%2$d},"
            + "{\"path\":\"睡前故事/月亮船.wav\",\"name\":\"月亮船\",\"modified\":%2$d}],\"index\":%1$d%3$s}";
    /** Fresh cache keys for each run, so that a run's audio comes from the server. */
    private final long modified = System.nanoTime();
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("feifei", 0);
    AudioServer server;
    MainActivity activity;
    WebView web;
    MainActivity.Bridge bridge;
    ServiceController<PlaybackService> service;
    private int startId;

    /** Starts the stub server with the given daily limit, points the app at it and opens the page. */
    Harness(int limitMinutes) throws Exception { this(limitMinutes, AUDIO); }

    Harness(int limitMinutes, Path audio) throws Exception {
        server = new AudioServer(0, "t", limitMinutes, audio);
        prefs.edit().putString("server", server.base()).apply();
        activity = Robolectric.setupActivity(MainActivity.class);
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("FeifeiAndroid");
        token("t");
    }

    private static Path audio() {
        try {
            Path folder = Files.createDirectories(Files.createTempDirectory("audio").resolve("睡前故事"));
            folder.getParent().toFile().deleteOnExit();
            folder.toFile().deleteOnExit();
            for (String story : new String[] {"大熊 100", "小兔子 4", "月亮船 4"}) {
                // Silence, as 8 kHz 8-bit mono PCM.
                int size = 8000 * Integer.parseInt(story.split(" ")[1]);
                ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
                        .putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                        .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
                while (wav.hasRemaining()) wav.put((byte) 0x80);
                Files.write(folder.resolve(story.split(" ")[0] + ".wav"), wav.array()).toFile().deleteOnExit();
            }
            return folder.getParent();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A controller from outside, bound to PlaybackService as Android would bind it. */
    MediaController controller() throws Exception {
        ComponentName name = new ComponentName(app, PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        ListenableFuture<MediaController> future = new MediaController.Builder(app, new SessionToken(app, name)).buildAsync();
        until(s -> future.isDone());
        return future.get();
    }

    /** Hands each intent the app started to PlaybackService, as Android would. */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service = service == null ? Robolectric.buildService(PlaybackService.class, intent).create()
                    : service.withIntent(intent);
            service.startCommand(0, ++startId);
        }
    }

    void play(int index, String extra) { bridge.playQueue(String.format(QUEUE, index, modified, extra)); deliver(); }

    void token(String token) { bridge.refreshToken(token); deliver(); }

    void command(String json) { bridge.command(json); deliver(); }

    /** The server's quota, as the answer to a stop of no lease. */
    JSONObject serverQuota() throws Exception { return Api.post(app, "/api/playback/stop", Api.object("id", "")); }

    JSONObject snapshot() throws Exception { return new JSONObject(bridge.snapshot()); }

    /** Runs the main looper along with real time until the snapshot meets the condition. */
    JSONObject until(Condition condition) throws Exception {
        long last = System.nanoTime(), deadline = last + TimeUnit.SECONDS.toNanos(15);
        while (!condition.test(snapshot())) {
            if (System.nanoTime() > deadline) fail("Not reached: " + snapshot());
            Thread.sleep(5);
            long ms = (System.nanoTime() - last) / 1_000_000;
            last += ms * 1_000_000;
            ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        }
        return snapshot();
    }

    JSONObject playing() throws Exception { return until(s -> s.optBoolean("playing") && s.optLong("positionMs") > 0); }

    /** Ends PlaybackService; the next intent delivered starts it afresh. */
    void destroyService() {
        service.destroy();
        service = null;
    }

    void close() {
        if (service != null) destroyService();
        server.stop();
    }
}

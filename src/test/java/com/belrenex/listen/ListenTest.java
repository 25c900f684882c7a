package com.belrenex.listen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import androidx.media3.session.MediaController;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** One test for each feature, from the page's bridge to the server's answers; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
    static final String NETWORK = "网络连接暂时中断，连好网络后再陪你听。";
    static final String TOGGLE = "{\"action\":\"toggle\"}";
    private Harness run;

    @After public void close() { if (run != null) run.close(); }

    static String leaseId(JSONObject snapshot) {
        JSONObject quota = snapshot.optJSONObject("quota");
        return quota == null ? "" : quota.optString("id");
    }

    /** Opens the page on a new stub server with the given limit and plays the queue from index. */
    private JSONObject play(int limitMinutes, int index) throws Exception {
        run = new Harness(limitMinutes);
        run.play(index, "");
        return run.playing();
    }

    static String opens(PendingIntent intent) { return shadowOf(intent).getSavedIntent().getComponent().getClassName(); }

    @Test public void startShowsTheServerPageWithTheBridge() throws Exception {
        run = new Harness(30);
        Intent launch = run.app.getPackageManager().getLaunchIntentForPackage(run.app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(run.server.base() + "/", shadowOf(run.web).getLastLoadedUrl());
        assertTrue(run.web.getSettings().getJavaScriptEnabled());
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(run.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void tokenIsStoredAndCarriedByLeaseAndAudioRequests() throws Exception {
        run = new Harness(30);
        run.destroyService();
        // The service starts again with a token that the server refuses.
        run.token("old");
        assertEquals("old", run.prefs.getString("token", ""));
        run.play(0, "");
        run.until(s -> s.getString("error").equals("登录已过期，请重新打开非非听听。"));
        run.token("t");
        run.play(0, "");
        run.playing();
        run.token("t");
        assertFalse(run.snapshot().getBoolean("desired"));
    }

    @Test public void playQueueGetsLeaseAndPlays() throws Exception {
        JSONObject first = play(30, 1);
        assertEquals("小兔子", first.getString("title"));
        assertEquals("睡前故事/小兔子.wav", first.getString("path"));
        assertEquals(60000, first.getJSONObject("quota").getLong("validForMs"));
        run.until(s -> s.getLong("positionMs") > first.getLong("positionMs"));
    }

    @Test public void commandsToggleChangeTrackSeekAndClampSpeed() throws Exception {
        play(30, 0);
        MediaController controller = run.controller();
        run.command(TOGGLE);
        run.until(s -> !s.getBoolean("playing") && !s.getBoolean("desired"));
        run.command(TOGGLE);
        run.playing();
        run.command("{\"action\":\"next\"}");
        run.until(s -> s.getString("title").equals("小兔子") && s.getBoolean("playing"));
        assertTrue(run.prefs.getLong("progress:睡前故事/大熊.wav", 0) > 0);
        run.command("{\"action\":\"seek\",\"value\":3000}");
        assertTrue(run.snapshot().getLong("positionMs") >= 3000);
        run.command("{\"action\":\"speed\",\"value\":3}");
        run.until(s -> controller.getPlaybackParameters().speed == 2f);
        run.command("{\"action\":\"speed\"}");
        run.until(s -> controller.getPlaybackParameters().speed == 1f);
    }

    @Test public void clearCacheEmptiesTheCacheAndSaysSo() throws Exception {
        run = new Harness(30);
        run.play(0, "");
        run.until(s -> s.getBoolean("playing") && s.getLong("cacheBytes") > 0);
        run.command("{\"action\":\"clearCache\"}");
        JSONObject s = run.snapshot();
        assertEquals(0, s.getLong("cacheBytes"));
        assertEquals("音频缓存已整理好，故事仍在云端等你。", s.getString("error"));
        assertEquals("", s.getString("path"));
    }

    @Test public void leaseIsRenewedBeforeItLapsesAndStoppedOnPause() throws Exception {
        String first = leaseId(play(30, 0));
        ShadowLooper.idleMainLooper(46, TimeUnit.SECONDS);
        JSONObject renewed = run.until(s -> !leaseId(s).isEmpty() && !leaseId(s).equals(first));
        assertTrue(renewed.getBoolean("desired"));
        // The renewal named the previous lease, so the server gave back what was left of it.
        assertTrue(renewed.getJSONObject("quota").getLong("usedMs") < 60000);
        run.command(TOGGLE);
        run.until(s -> leaseId(s).isEmpty() && run.serverQuota().getLong("usedMs") < 60000);
    }

    @Test public void dailyLimitGivesTheRestReminder() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        JSONObject quota = play(1, 0).getJSONObject("quota");
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(quota.getLong("remainingMs"), quota.getLong("validForMs"));
        // The stub answers one request at a time under its own lock: held, no renewal lands before the lapse.
        synchronized (run.server) { ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); }
        String message = "儿子，你已经听了1分钟了，休息一下吧，看看书或者户外活动~";
        JSONObject rested = run.snapshot();
        assertEquals(message, rested.getString("restMessage"));
        assertFalse(rested.getBoolean("desired"));
        assertEquals(message, shadowOf(speech).getLastSpokenText());
        NotificationManager notifications = run.app.getSystemService(NotificationManager.class);
        Notification rest = shadowOf(notifications).getNotification(108);
        assertEquals("feifei-rest", rest.getChannelId());
        assertEquals(message, rest.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), opens(rest.contentIntent));
        // Someone else uses up the rest of the day, so the next grant answers 429.
        notifications.cancel(108);
        run.until(s -> run.serverQuota().getLong("remainingMs") > 0);
        Api.post(run.app, "/api/playback/grant", Api.object("previous", ""));
        run.play(0, "");
        run.until(s -> !s.getString("restId").equals(rested.getString("restId")) && s.getString("restMessage").equals(message));
        assertNotNull(shadowOf(notifications).getNotification(108));
        assertEquals(1, shadowOf(speech).getSpokenTextList().size());
    }

    @Test public void progressIsSavedAndResumed() throws Exception {
        run = new Harness(30);
        run.play(0, "");
        run.until(s -> s.getLong("positionMs") > 500);
        run.command(TOGGLE);
        long saved = run.prefs.getLong("progress:睡前故事/大熊.wav", 0);
        assertTrue(saved > 500);
        run.play(0, "");
        assertTrue(run.playing().getLong("positionMs") >= saved);
        run.play(0, ",\"resume\":false");
        assertTrue(run.playing().getLong("positionMs") < saved);
    }

    @Test public void snapshotIsTheServiceState() throws Exception {
        play(30, 2);
        assertEquals(PlaybackService.snapshot, run.bridge.snapshot());
        assertEquals(4000, run.snapshot().getLong("durationMs"));
    }

    @Test public void outsideControllersGoThroughTheLease() throws Exception {
        play(30, 0);
        MediaController controller = run.controller();
        assertEquals(MainActivity.class.getName(), opens(controller.getSessionActivity()));
        controller.pause();
        run.until(s -> !s.getBoolean("desired") && leaseId(s).isEmpty());
        controller.play();
        run.until(s -> s.getBoolean("playing") && !leaseId(s).isEmpty());
        assertNotNull(shadowOf(run.service.get()).getLastForegroundNotification());
    }

    @Test public void intentWithoutTheSecretIsIgnored() throws Exception {
        run = new Harness(30);
        Intent intent = new Intent(run.app, PlaybackService.class).setAction("playQueue")
                .putExtra("data", String.format(Harness.QUEUE, 0, 0, ""));
        run.app.startService(intent);
        run.app.startService(new Intent(intent).putExtra("commandSecret", "guess"));
        run.deliver();
        JSONObject s = run.until(x -> true);
        assertEquals("", s.getString("path"));
        assertFalse(s.getBoolean("desired"));
    }

    @Test public void endingStopsTheServiceAndTheLease() throws Exception {
        play(30, 0);
        run.service.get().onTaskRemoved(null);
        assertFalse(shadowOf(run.service.get()).isStoppedBySelf());
        run.destroyService();
        run.until(s -> run.serverQuota().getLong("usedMs") < 60000);
        run.play(0, "");
        run.command(TOGGLE);
        run.service.get().onTaskRemoved(null);
        assertTrue(shadowOf(run.service.get()).isStoppedBySelf());
    }

    @Test public void leaseClockIsValidUntilItsEndAndRenewsNearIt() {
        LeaseClock clock = new LeaseClock();
        assertFalse(clock.valid(0));
        clock.accept(1000, 60000);
        assertTrue(clock.valid(60999));
        assertFalse(clock.valid(61000));
        assertFalse(clock.renewSoon(45999));
        assertTrue(clock.renewSoon(46000));
        assertFalse(clock.renewSoon(61000));
        clock.accept(0, 4000);
        assertFalse(clock.renewSoon(1999));
        assertTrue(clock.renewSoon(2000));
        clock.clear();
        assertFalse(clock.valid(1));
    }

    /** Plays until the lease lapses while the server holds back the renewal. */
    private JSONObject lapse(int limitMinutes) throws Exception {
        play(limitMinutes, 0);
        synchronized (run.server) { ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); }
        JSONObject s = run.snapshot();
        assertFalse(s.getBoolean("desired"));
        run.close();
        return s;
    }

    @Test public void lapsedLeaseIsTheLimitOnlyWhenNothingWasLeft() throws Exception {
        JSONObject limit = lapse(1);
        assertTrue(limit.getString("restMessage").contains("1分钟"));
        assertEquals("", limit.getString("error"));
        JSONObject network = lapse(30);
        assertEquals(NETWORK, network.getString("error"));
        assertEquals("", network.getString("restMessage"));
        // A renewal that fails pauses at once, with the same message.
        play(30, 0);
        run.server.stop();
        ShadowLooper.idleMainLooper(46, TimeUnit.SECONDS);
        run.until(s -> s.getString("error").equals(NETWORK) && !s.getBoolean("desired"));
    }

    @Test public void limitWithoutQuotaFallsBackToTheLastLimit() throws Exception {
        play(20, 0);
        HttpServer full = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        full.createContext("/", exchange -> { exchange.sendResponseHeaders(429, -1); exchange.close(); });
        full.start();
        try {
            run.destroyService();
            run.prefs.edit().putString("server", "http://127.0.0.1:" + full.getAddress().getPort()).apply();
            run.play(0, "");
            run.until(s -> s.getString("restMessage").contains("20分钟"));
        } finally {
            full.stop(0);
        }
    }

    @Test public void grantAnsweredAfterAPauseIsReleased() throws Exception {
        run = new Harness(30);
        run.play(0, "");
        run.command(TOGGLE);
        run.until(s -> run.serverQuota().getLong("usedMs") < 60000 && !s.getBoolean("playing"));
        assertEquals("", leaseId(run.snapshot()));
    }

    @Test public void badQueuesShowTheOpenFailureAndPlayerErrorsTheirOwn() throws Exception {
        run = new Harness(30);
        String errorId = "";
        for (String queue : new String[] {"{", "{\"tracks\":[],\"index\":0}", String.format(Harness.QUEUE, 3, 0, "")}) {
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            run.bridge.playQueue(queue);
            run.deliver();
            JSONObject s = run.snapshot();
            assertEquals("没能打开这个故事，请再试一次。", s.getString("error"));
            assertNotEquals(errorId, errorId = s.getString("errorId"));
        }
        run.bridge.playQueue("{\"tracks\":[{\"path\":\"睡前故事/没有.wav\",\"name\":\"没有\"}],\"index\":0}");
        run.deliver();
        run.until(s -> s.getString("error").equals("这个故事暂时没能播放，请检查网络或换一个故事试试。"));
    }

    @Test public void finishedTracksStorePositionZero() throws Exception {
        play(30, 0);
        run.command("{\"action\":\"seek\",\"value\":98000}");
        run.until(s -> s.getLong("positionMs") >= 98000);
        run.command(TOGGLE);
        assertEquals(0, run.prefs.getLong("progress:睡前故事/大熊.wav", -1));
        run.play(2, "");
        run.until(s -> s.getLong("positionMs") > 1000);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        run.until(s -> !s.getBoolean("desired"));
        assertEquals(0, run.prefs.getLong("progress:睡前故事/月亮船.wav", -1));
    }
}

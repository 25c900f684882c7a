/*
 * Plays a queue of server-hosted audio stories in a media session service, and keeps playing only
 * while the server has granted a time-limited lease. Intents from the app's page, remote
 * controllers and player events all go through resumeListening and pauseListening, which reuse,
 * request or release that lease. Grant and stop calls run on a single background thread, and their
 * results are posted back to the main thread. A 100 ms tick on the main thread watches the lease,
 * renews it near expiry, saves progress every few seconds and republishes the JSON snapshot the
 * page reads. When a lease runs out at the quota, rest shows, speaks and notifies a break
 * reminder.
 */
package com.belrenex.listen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackService extends MediaSessionService {
    /**
     * JSON text rebuilt whole by updateSnapshot. It is volatile so a reader on another thread sees
     * the latest full string, and it is an empty object until the first rebuild.
     */
    public static volatile String snapshot = "{}";
    /**
     * Background results are posted back through this handler, so the lease and error fields below
     * are changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread sends grant and stop requests one at a time, in the order they were queued.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Local view of the current lease: accept gets the time the request started, and the tick asks
     * valid and renewSoon.
     */
    private final LeaseClock clock = new LeaseClock();
    private ExoPlayer player;
    private MediaSession session;
    private SharedPreferences prefs;
    private DefaultHttpDataSource.Factory http;
    /**
     * Whether the user wants playback, which can differ from player.isPlaying. The tick and grant
     * replies check it.
     */
    private boolean desired;
    /**
     * Allows at most one grant request at a time. It is cleared on the main thread when the reply
     * or failure is handled.
     */
    private boolean inFlight;
    private boolean destroyed;
    /**
     * Each pauseListening increments this. A grant reply that captured an older value is stale,
     * and its lease is stopped instead of used.
     */
    private int generation;
    private long lastSaved;
    /**
     * Values from the last grant. If remainingAtGrant is within 200 ms of grantedMillis, an
     * expired lease means the quota was used up rather than a renewal being lost.
     */
    private long grantedMillis;
    private long remainingAtGrant;
    private String leaseId = "";
    private JSONObject quota;
    /**
     * Each message comes with an elapsedRealtime id, so the page can tell a repeated identical
     * message is a new one.
     */
    private String error = "";
    private String errorId = "";
    private String restMessage = "";
    private String restId = "";
    private JSONArray tracks = new JSONArray();
    private TextToSpeech speech;
    private boolean speechReady;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            long now = SystemClock.elapsedRealtime();
            // The lease is checked only when playback is wanted and a lease is held. While a grant
            // is pending, leaseId is empty.
            if (desired && !leaseId.isEmpty()) {
                if (!clock.valid(now)) {
                    // With validForMs 60000 and remainingMs 60100, 60100 <= 60200 counts as
                    // reaching the quota. With remainingMs 300000 the expiry counts as a network
                    // failure.
                    boolean reachedQuota = remainingAtGrant <= grantedMillis + 200;
                    // At the quota the server lease has already run out, so no stop request is
                    // sent. Otherwise the lease is released on the server.
                    pauseListening(!reachedQuota);
                    if (reachedQuota) rest(quota == null ? 30 : quota.optInt("limitMinutes", 30));
                    else fail("网络连接暂时中断，连好网络后再陪你听。", false);
                } else if (clock.renewSoon(now) && !inFlight) requestGrant();
            }
            // Progress is written at most about every 4 seconds rather than on every 100 ms tick.
            if (now - lastSaved > 4000) { saveProgress(); lastSaved = now; }
            updateSnapshot();
            // Reschedules itself until the destroyed flag is set. onDestroy also removes any
            // pending run.
            handler.postDelayed(this, 100);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("feifei", MODE_PRIVATE);
        // Connect and read timeouts are 10 seconds each. The factory is shared with the cache
        // below, so header changes reach later audio requests.
        http = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(10000)
                .setUserAgent("FeifeiListen/0.1.0");
        // Must run before the player can fetch anything, so the first requests already carry the
        // stored token.
        refreshHeaders();
        // Audio reads go through MediaCache first, then the HTTP factory.
        // FLAG_IGNORE_CACHE_ON_ERROR falls back to the network when a cache read fails.
        CacheDataSource.Factory dataSource = new CacheDataSource.Factory()
                .setCache(MediaCache.get(this))
                .setUpstreamDataSourceFactory(http)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        // The seek back and seek forward commands move 15 seconds.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSource))
                .setSeekBackIncrementMs(15000)
                .setSeekForwardIncrementMs(15000)
                .build();
        // Passing true makes the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(), true);
        player.setHandleAudioBecomingNoisy(true);
        // Keeps the CPU and Wi-Fi awake while streaming.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // A finished item is saved at position 0 so the next resume starts over, and the
                // lease is released.
                if (state == Player.STATE_ENDED) { saveProgress(true); pauseListening(); }
                updateSnapshot();
            }
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Pauses the player makes on its own (focus loss, headphones unplugged) must go
                // through pauseListening. Otherwise desired stays true and the tick keeps renewing
                // the lease.
                if (!playWhenReady && desired && (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                        || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)) pauseListening();
            }
            @Override public void onPlaybackSuppressionReasonChanged(int reason) {
                // Suppressed playback is treated the same way: desired is cleared and the lease is
                // released.
                if (reason != Player.PLAYBACK_SUPPRESSION_REASON_NONE && desired) pauseListening();
            }
            @Override public void onMediaItemTransition(MediaItem item, int reason) { updateSnapshot(); }
            @Override public void onPlayerError(PlaybackException error) {
                // The lease is released before the message is shown, and fail is told not to stop
                // again.
                pauseListening();
                fail("这个故事暂时没能播放，请检查网络或换一个故事试试。", false);
            }
        });
        // Notification buttons and external controllers drive this wrapper, so their play and
        // pause also request or release the lease instead of reaching the player directly.
        ForwardingPlayer remote = new ForwardingPlayer(player) {
            @Override public void play() { resumeListening(); }
            @Override public void pause() { pauseListening(); }
            @Override public void setPlayWhenReady(boolean playWhenReady) {
                if (playWhenReady) resumeListening(); else pauseListening();
            }
            @Override public void stop() { pauseListening(); player.stop(); }
        };
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaSession.Builder(this, remote)
                .setSessionActivity(open)
                .setCallback(new MediaSession.Callback() {
                    @Override
                    public MediaSession.ConnectionResult onConnect(MediaSession mediaSession,
                                                                   MediaSession.ControllerInfo controller) {
                        // Accepts controllers from this app's own package or ones Media3 reports
                        // as trusted, and rejects all others.
                        if (controller.getPackageName().equals(getPackageName()) || controller.isTrusted()) {
                            return MediaSession.Callback.super.onConnect(mediaSession, controller);
                        }
                        return MediaSession.ConnectionResult.reject();
                    }
                }).build();
        // The page drives playback through intents, and no controller binds, so the session is
        // added here: the media notification and foreground playback follow it.
        addSession(session);
        // Channel for the rest reminder notification. Android allows creating the same channel
        // again on later starts.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("feifei-rest", "温柔的休息提醒", NotificationManager.IMPORTANCE_DEFAULT));
        // Set-up runs asynchronously. speechReady becomes true only if Simplified Chinese is
        // available, and until then rest stays silent.
        speech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS && speech != null)
                speechReady = speech.setLanguage(Locale.SIMPLIFIED_CHINESE) >= TextToSpeech.LANG_AVAILABLE;
        });
        // Starts the tick loop, which runs until destroy.
        handler.post(tick);
    }

    /**
     * Replaces the whole default header map with a bearer Authorization value built from the
     * stored token.
     */
    private void refreshHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + prefs.getString("token", ""));
        http.setDefaultRequestProperties(headers);
    }

    @Override public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) { return session; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                String action = intent.getAction();
                // These three actions run only if the commandSecret extra equals
                // CommandSecret.VALUE. A mismatched intent is dropped without acting.
                if (("refreshToken".equals(action) || "playQueue".equals(action) || "command".equals(action))
                        && !CommandSecret.VALUE.equals(intent.getStringExtra("commandSecret"))) return START_NOT_STICKY;
                // A token refresh first pauses, which releases the lease, and then rebuilds the
                // header.
                if ("refreshToken".equals(action)) { pauseListening(); refreshHeaders(); }
                else if ("playQueue".equals(action)) loadQueue(new JSONObject(intent.getStringExtra("data")));
                else if ("command".equals(action)) command(new JSONObject(intent.getStringExtra("data")));
            } catch (Exception error) {
                // Any parse or validation error, including an invalid queue, halts playback and
                // releases the lease before showing the message.
                fail("没能打开这个故事，请再试一次。", true);
            }
        }
        // The superclass still handles the intent, for example media button intents.
        return super.onStartCommand(intent, flags, startId);
    }

    private void loadQueue(JSONObject request) throws Exception {
        // Saves the old item's position before the queue is replaced.
        saveProgress();
        pauseListening();
        error = ""; restMessage = "";
        tracks = request.getJSONArray("tracks");
        int index = request.getInt("index");
        // Rejects an empty queue, a queue of more than 10000 tracks, or an index outside it.
        if (tracks.length() == 0 || tracks.length() > 10000 || index < 0 || index >= tracks.length())
            throw new Exception("Invalid queue");
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            String path = track.getString("path");
            String name = track.getString("name");
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setTitle(name)
                    .setArtist("非非听听 · 小黄狗陪你慢慢听")
                    .setAlbumTitle(folder(path))
                    .build();
            // The cache key includes size and modified time, so a changed file gets a new cache
            // entry. For example, path a/b.mp3, size 5000 and modified 12.5 give
            // a/b.mp3:5000:12.5.
            items.add(new MediaItem.Builder()
                    .setMediaId(path)
                    .setUri(Api.base(this) + "/api/audio?path=" + Uri.encode(path))
                    .setCustomCacheKey(path + ":" + track.optLong("size") + ":" + track.optDouble("modified"))
                    .setMediaMetadata(metadata)
                    .build());
        }
        String selectedPath = tracks.getJSONObject(index).getString("path");
        // Resume is on by default and reads the saved position for this path, or 0 if there is
        // none.
        long position = request.optBoolean("resume", true) ? prefs.getLong("progress:" + selectedPath, 0) : 0;
        player.setMediaItems(items, index, Math.max(0, position));
        player.setPlaybackSpeed((float) request.optDouble("speed", 1.0));
        prefs.edit().putString("queue", tracks.toString()).putInt("index", index).apply();
        // Starts playback, which requests a lease unless a valid one is held.
        resumeListening();
    }

    /**
     * For stories/fox.mp3 the album title is stories. A path without a slash gets a fixed label.
     */
    private String folder(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "非非的故事柜" : path.substring(0, slash);
    }

    private void command(JSONObject request) throws Exception {
        switch (request.getString("action")) {
            // Toggle resumes only when playback is neither wanted nor already running. In any
            // other state it pauses.
            case "toggle": if (!desired && !player.isPlaying()) resumeListening(); else pauseListening(); break;
            // After pauseListening the player is stopped, so moving to the next item resumes only
            // if playback is still wanted.
            case "next": saveProgress(); if (player.hasNextMediaItem()) { player.seekToNextMediaItem(); if (desired) resumeListening(); } break;
            case "previous": saveProgress(); if (player.hasPreviousMediaItem()) { player.seekToPreviousMediaItem(); if (desired) resumeListening(); } break;
            // Negative seek targets are clamped to 0.
            case "seek": player.seekTo(Math.max(0, request.optLong("value"))); break;
            // Speed is clamped to 0.5 to 2. For example, 3 becomes 2 and 0.2 becomes 0.5.
            case "speed": player.setPlaybackSpeed(Math.max(0.5f, Math.min(2f, (float) request.optDouble("value", 1))));  break;
            case "clearCache":
                // Playback is stopped and the queue cleared before cache entries are removed. fail
                // is used only to show the confirmation, with no second stop.
                pauseListening(); player.stop(); player.clearMediaItems();
                for (String key : MediaCache.get(this).getKeys()) MediaCache.get(this).removeResource(key);
                fail("音频缓存已整理好，故事仍在云端等你。", false); break;
        }
        updateSnapshot();
    }

    private void resumeListening() {
        // With no queue loaded, nothing happens and desired stays unchanged.
        if (player.getMediaItemCount() == 0) return;
        desired = true; error = ""; restMessage = "";
        // Reuse the current lease while it is still valid locally.
        if (clock.valid(SystemClock.elapsedRealtime()) && !leaseId.isEmpty()) {
            // pauseListening calls player.stop, so the player must be prepared again before play.
            if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
            player.play();
            return;
        }
        requestGrant();
    }

    private void requestGrant() {
        // Skipped while a request is pending, after a pause, or after destroy.
        if (inFlight || !desired || destroyed) return;
        inFlight = true;
        int expectedGeneration = generation;
        String previousId = leaseId;
        // Taken before the request, so the lease time the clock tracks includes the round trip.
        long requestedAt = SystemClock.elapsedRealtime();
        network.execute(() -> {
            try {
                // Runs on the network thread. The previous lease id is sent with the request.
                JSONObject grant = Api.post(this, "/api/playback/grant", Api.object("previous", previousId));
                handler.post(() -> {
                    inFlight = false;
                    if (destroyed) return;
                    // If playback was paused or re-requested meanwhile, this lease is stopped on
                    // the server. A new grant is requested only after that stop call has finished
                    // or failed, and only if playback is still wanted.
                    if (!desired || expectedGeneration != generation) {
                        String stale = grant.optString("id");
                        network.execute(() -> {
                            try { Api.post(this, "/api/playback/stop", Api.object("id", stale)); }
                            catch (Exception ignored) {}
                            handler.post(() -> { if (desired) requestGrant(); });
                        });
                        return;
                    }
                    // The whole grant object becomes the quota shown in the snapshot.
                    leaseId = grant.optString("id"); quota = grant;
                    grantedMillis = grant.optLong("validForMs");
                    remainingAtGrant = grant.optLong("remainingMs");
                    clock.accept(requestedAt, grantedMillis);
                    // The lease may already have expired when the reply arrives, for example after
                    // a slow response or a grant with no time left.
                    if (!clock.valid(SystemClock.elapsedRealtime())) {
                        boolean reachedQuota = remainingAtGrant <= grantedMillis + 200;
                        pauseListening(!reachedQuota);
                        if (reachedQuota) rest(grant.optInt("limitMinutes", 30));
                        else fail("网络有点慢，请稍后再试。", false);
                        return;
                    }
                    if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
                    // An item that had ended restarts from the beginning instead of ending again
                    // at once.
                    if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
                    player.play(); updateSnapshot();
                });
            } catch (Exception failure) {
                handler.post(() -> {
                    inFlight = false;
                    if (destroyed) return;
                    // A stale failure is not reported. A fresh grant is tried only if playback is
                    // still wanted.
                    if (expectedGeneration != generation) { if (desired) requestGrant(); return; }
                    pauseListening();
                    // A 429 status means the quota is used up. The limit comes from the response's
                    // quota, then the last known quota, then the stored lastLimit, with 30 minutes
                    // as the default.
                    if (failure instanceof Api.Failure && ((Api.Failure) failure).status == 429) {
                        JSONObject response = ((Api.Failure) failure).response;
                        if (response.optJSONObject("quota") != null) quota = response.optJSONObject("quota");
                        rest(quota == null ? prefs.getInt("lastLimit", 30) : quota.optInt("limitMinutes", 30));
                    } else fail(failure instanceof Api.Failure ? failure.getMessage() : "网络连接暂时中断，连好网络后再陪你听。", false);
                });
            }
        });
    }

    private void pauseListening() { pauseListening(true); }

    private void pauseListening(boolean stopServer) {
        // Incrementing generation marks any grant still in flight as stale.
        desired = false; generation++;
        // Progress is saved while the item is still current, and the local lease is cleared.
        player.pause(); saveProgress(); player.stop(); clock.clear();
        // leaseId is cleared at once, so the tick stops checking before the server has answered.
        String expiring = leaseId; leaseId = "";
        if (stopServer && !expiring.isEmpty()) {
            network.execute(() -> {
                try {
                    JSONObject response = Api.post(this, "/api/playback/stop", Api.object("id", expiring));
                    // The stop response becomes the displayed quota, unless the service was
                    // destroyed in the meantime.
                    handler.post(() -> { if (!destroyed) { quota = response; updateSnapshot(); } });
                } catch (Exception ignored) {}
            });
        }
        updateSnapshot();
    }

    private void fail(String message, boolean stopServer) {
        if (stopServer) pauseListening();
        // A fresh id lets the page show the same message again.
        error = message; errorId = String.valueOf(SystemClock.elapsedRealtime()); updateSnapshot();
    }

    private void rest(int limitMinutes) {
        restMessage = "儿子，你已经听了" + limitMinutes + "分钟了，休息一下吧，看看书或者户外活动~";
        restId = String.valueOf(SystemClock.elapsedRealtime());
        // Marks the quota used up locally. For example, a 30-minute limit gives usedMs 1800000 and
        // remainingMs 0.
        if (quota != null) try { quota.put("remainingMs", 0); quota.put("usedMs", limitMinutes * 60000L); } catch (Exception ignored) {}
        // The day is computed in a fixed time zone, so the spoken reminder changes day at the same
        // moment wherever the device is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT) {{
            setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        }};
        String today = format.format(new Date());
        // The reminder is spoken at most once per calendar day. The notification below is posted
        // every time.
        if (!today.equals(prefs.getString("lastSpokenDay", ""))) {
            prefs.edit().putString("lastSpokenDay", today).apply();
            if (speechReady) speech.speak(restMessage, TextToSpeech.QUEUE_FLUSH, null, "feifei-rest");
        }
        try {
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, "feifei-rest")
                    .setSmallIcon(R.drawable.ic_note)
                    .setContentTitle("小黄狗陪你休息一下")
                    .setContentText(restMessage)
                    .setStyle(new Notification.BigTextStyle().bigText(restMessage))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build();
            // The fixed id makes a later reminder replace the earlier notification instead of
            // stacking.
            getSystemService(NotificationManager.class).notify(108, notification);
        } catch (SecurityException ignored) {}
        updateSnapshot();
    }

    private void saveProgress() { saveProgress(false); }
    private void saveProgress(boolean completed) {
        MediaItem item = player.getCurrentMediaItem(); if (item == null) return;
        // With completed set, or with no item, the saved position is 0 or nothing is written at
        // all.
        long position = completed ? 0 : player.getCurrentPosition();
        // The last 3 seconds count as finished. With a duration of 600000 ms, position 598500 is
        // saved as 0.
        if (player.getDuration() > 0 && position >= player.getDuration() - 3000) position = 0;
        // The position is keyed by the item's path, and the current index is stored alongside it.
        prefs.edit().putLong("progress:" + item.mediaId, position)
                .putInt("index", player.getCurrentMediaItemIndex()).apply();
    }

    private void updateSnapshot() {
        // The tick or the stop response can reach this before the player exists.
        if (player == null) return;
        try {
            JSONObject object = new JSONObject();
            MediaItem item = player.getCurrentMediaItem();
            // Values are clamped to 0 because position or duration can be unset and negative.
            object.put("positionMs", Math.max(0, player.getCurrentPosition()));
            object.put("durationMs", Math.max(0, player.getDuration()));
            object.put("playing", player.isPlaying());
            object.put("desired", desired);
            object.put("path", item == null ? "" : item.mediaId);
            object.put("title", item == null ? "" : String.valueOf(item.mediaMetadata.title));
            object.put("error", error);
            object.put("errorId", errorId);
            object.put("restMessage", restMessage);
            object.put("restId", restId);
            object.put("cacheBytes", MediaCache.get(this).getCacheSpace());
            if (quota != null) object.put("quota", quota);
            // The whole string is replaced in one write, so readers never see a half-built object.
            snapshot = object.toString();
        } catch (Exception ignored) {}
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // When playback isn't wanted the service stops. Otherwise the superclass decides.
        if (!desired) { stopSelf(); return; }
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // destroyed is set first so posted callbacks return early. The lease is released before
        // the player is freed.
        destroyed = true; handler.removeCallbacks(tick); pauseListening();
        player.release(); session.release();
        if (speech != null) speech.shutdown();
        // shutdown still runs any already queued stop request before the thread ends.
        network.shutdown(); super.onDestroy();
    }
}

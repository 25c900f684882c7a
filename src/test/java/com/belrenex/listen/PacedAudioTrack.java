package com.belrenex.listen;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric counts every written frame as played at once; here the play head follows the clock,
 * and the track takes data only a little ahead of it.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedMs;
    private long since = -1;

    @Implementation @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) since = -1;
        else { if (since >= 0) playedMs += now - since; since = now; }
        // The shadow's own head position counts every frame written.
        return (int) Math.min(super.getPlaybackHeadPosition(), playedMs * track.getSampleRate() / 1000);
    }

    /** Takes no more than a quarter second ahead of the play head, as a real track's buffer would. */
    private int room(int size) {
        long ahead = super.getPlaybackHeadPosition() - getPlaybackHeadPosition();
        return (int) Math.max(0, Math.min(size, (track.getSampleRate() / 4 - ahead) * track.getFormat().getFrameSizeInBytes()));
    }

    @Implementation @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return super.native_write_byte(data, offset, room(size), format, blocking);
    }

    @Implementation @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return super.native_write_native_bytes(data, position, room(size), format, blocking);
    }

    @Implementation @Override
    protected void flush() { super.flush(); playedMs = 0; }
}

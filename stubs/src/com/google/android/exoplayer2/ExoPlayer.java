// Stand-in for ExoPlayer (com.google.android.exoplayer2.ExoPlayer): a player that holds its media, state and
// listeners but decodes nothing, so it never gets past buffering.
package com.google.android.exoplayer2;

import android.content.Context;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import java.util.ArrayList;
import java.util.List;

public interface ExoPlayer extends Player {
    void setMediaSource(MediaSource mediaSource);

    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy);

    final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ExoPlayer build() {
            return new StandInPlayer();
        }
    }

    /** The stand-in player itself. */
    final class StandInPlayer implements ExoPlayer {
        private final List<Listener> listeners = new ArrayList<>();
        private MediaSource mediaSource;
        private AudioAttributes audioAttributes;
        private int playbackState = STATE_IDLE;
        private boolean playWhenReady;
        private long positionMs;
        private float volume = 1f;

        @Override
        public void setVolume(float volume) {
            this.volume = volume;
        }

        @Override
        public float getVolume() {
            return volume;
        }

        @Override
        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(Listener listener) {
            listeners.remove(listener);
        }

        @Override
        public void setMediaSource(MediaSource mediaSource) {
            this.mediaSource = mediaSource;
            positionMs = 0;
        }

        @Override
        public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            this.audioAttributes = audioAttributes;
        }

        @Override
        public void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
        }

        /**
         * Only ever reaches STATE_BUFFERING, never STATE_READY or STATE_ENDED, unlike ExoPlayer,
         * which loads the media and moves on to ready once enough is buffered.
         */
        @Override
        public void prepare() {
            if (mediaSource != null && playbackState == STATE_IDLE) {
                setPlaybackState(STATE_BUFFERING);
            }
        }

        @Override
        public void play() {
            setPlayWhenReady(true);
        }

        @Override
        public void pause() {
            setPlayWhenReady(false);
        }

        /**
         * Stores the flag only: no listener hears of it and nothing plays, unlike ExoPlayer, which
         * reports the change to its listeners.
         */
        @Override
        public void setPlayWhenReady(boolean playWhenReady) {
            this.playWhenReady = playWhenReady;
        }

        @Override
        public boolean getPlayWhenReady() {
            return playWhenReady;
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public int getPlaybackState() {
            return playbackState;
        }

        @Override
        public void seekTo(long positionMs) {
            this.positionMs = positionMs == C.TIME_UNSET ? 0 : positionMs;
        }

        @Override
        public long getCurrentPosition() {
            return positionMs;
        }

        /**
         * Always unknown here, whereas ExoPlayer gives the media's length once it is known.
         */
        @Override
        public long getDuration() {
            return C.TIME_UNSET;
        }

        @Override
        public int getBufferedPercentage() {
            return 0;
        }

        @Override
        public Timeline getCurrentTimeline() {
            return mediaSource == null ? Timeline.EMPTY : new Timeline(1);
        }

        @Override
        public void release() {
            listeners.clear();
            mediaSource = null;
            playbackState = STATE_IDLE;
        }

        private void setPlaybackState(int state) {
            playbackState = state;
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onPlaybackStateChanged(state);
            }
        }
    }
}

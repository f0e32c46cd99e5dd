package com.renvozo.business.ads.core.view;

import java.util.concurrent.ConcurrentHashMap;

/** The play state of each ad player view, by key (the view's hash code as text); unknown keys are playing. */
public final class PlayerStateRegistry {

    private static final PlayerStateRegistry INSTANCE = new PlayerStateRegistry();

    private final ConcurrentHashMap<String, PlayerState> states = new ConcurrentHashMap<>();

    private PlayerStateRegistry() {
    }

    public static PlayerStateRegistry getInstance() {
        return INSTANCE;
    }

    public PlayerState getState(String key) {
        return states.computeIfAbsent(key, k -> new PlayerState());
    }

    public static final class PlayerState {
        private volatile boolean paused;

        public boolean isPaused() {
            return paused;
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }
    }
}

/*
 * Holds two fixed int ids for the unlocked and locked trophy states.
 */
package com.bravimex.apps.highscores;

public final class IdResources {
    public static final class Ids {
        public static final int trophyUnlocked = 2131165338;
        public static final int trophyLocked = 2131165361;
    }
}

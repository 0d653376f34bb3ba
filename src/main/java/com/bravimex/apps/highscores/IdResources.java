package com.bravimex.apps.highscores;

public final class IdResources {
    public static final class Ids {
        public static final int primaryId = 2131165338;
        public static final int secondaryId = 2131165361;
    }
}

package cz.drasatia.carsnews;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

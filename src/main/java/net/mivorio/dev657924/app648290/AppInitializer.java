package net.mivorio.dev657924.app648290;

/**
 * Start-up hook called from MivorioApplication.onCreate; there is nothing to set up yet.
 */
public final class AppInitializer {

    public static void initialize() {
    }
}

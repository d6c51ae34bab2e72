/*
 * Holds one shared instance that has no state or behaviour of its own.
 */
package net.mivorio.dev657924.app648290;

/**
 * Application-wide singleton, created on first use of Holder.INSTANCE.
 */
public final class ServiceRegistry {

    public static final class Holder {
        /**
         * Built when Holder is first used, and the class loader makes that thread-safe.
         */
        public static final ServiceRegistry INSTANCE = new ServiceRegistry();
    }

    private ServiceRegistry() {
    }
}

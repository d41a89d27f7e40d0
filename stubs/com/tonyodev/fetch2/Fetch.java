// Stand-in for the Fetch download manager, with the members the boot receiver calls so far (their
// obfuscated names kept): the default configuration and instance, isClosed (Q) and resumeAll (P).
package com.tonyodev.fetch2;

public interface Fetch {
    /** isClosed. */
    boolean Q();

    /** resumeAll: resumes the paused downloads. */
    void P();

    final class Impl {
        private static FetchConfiguration defaultConfiguration;
        private static Fetch defaultInstance;

        /** getDefaultFetchConfiguration. */
        public static synchronized FetchConfiguration a() {
            return defaultConfiguration;
        }

        /** setDefaultInstanceConfiguration. */
        public static synchronized void b(FetchConfiguration configuration) {
            defaultConfiguration = configuration;
        }

        /** getDefaultInstance: a live instance on the default configuration. */
        public static synchronized Fetch b() {
            if (defaultConfiguration == null) throw new IllegalStateException("No default Fetch configuration");
            if (defaultInstance == null) defaultInstance = new Downloader();
            return defaultInstance;
        }
    }

    /** Holds no downloads yet, so resuming finds none; nothing closes it. */
    final class Downloader implements Fetch {
        @Override
        public boolean Q() {
            return false;
        }

        @Override
        public void P() {
        }
    }
}

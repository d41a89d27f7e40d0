// Stand-in for Fetch's configuration: the context the download manager works in.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {
    public final Context context;

    private FetchConfiguration(Context context) {
        this.context = context.getApplicationContext();
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(context);
        }
    }
}

package com.renvozo.library.analytics.sdk.contract;

import com.renvozo.library.analytics.sdk.content.TeemoContext;

/** The device's analytics id (gid) as the SDK hands it out. */
public interface Gid {

    /** Gives the gid of the SDK's context (the stored one, so refresh changes nothing). */
    interface GidProvider {
        GidModel get(TeemoContext context, boolean refresh);
    }

    /** A gid and its status: 1 when the id is there (as Teemo reports it), 0 when not. */
    class GidModel {
        private final String id;
        private final int status;

        public GidModel(String id) {
            this.id = id;
            this.status = id == null || id.isEmpty() ? 0 : 1;
        }

        public String getId() {
            return id;
        }

        public int getStatus() {
            return status;
        }
    }
}

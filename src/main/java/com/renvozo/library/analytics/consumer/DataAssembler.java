package com.renvozo.library.analytics.consumer;

/**
 * Builds the analytics upload's payloads from the stored events, one batch a call, and deletes the
 * events of the batch built last.
 */
interface DataAssembler {

    /** The next batch's bytes, null when there is nothing (more) to send. */
    byte[] buildOnceData();

    void clearThisOnce();
}

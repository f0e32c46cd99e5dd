package com.renvozo.library.analytics.sdk.job;

/** A scheduler that holds jobs until another one takes them over. */
interface JobScheduleTransfer {
    void takeOver(JobScheduler scheduler);
}

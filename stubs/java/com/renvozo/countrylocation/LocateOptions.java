/*
 * Stand-in for the country-location SDK (not the app's own code): options of a lookup.
 */
package com.renvozo.countrylocation;

public class LocateOptions {
    private int maxConcurrentTasks = 1;
    private boolean googlePlayChannel;

    public void setMaxConcurrentTasks(int maxConcurrentTasks) {
        this.maxConcurrentTasks = maxConcurrentTasks;
    }

    public int getMaxConcurrentTasks() {
        return maxConcurrentTasks;
    }

    public void setGooglePlayChannel(boolean googlePlayChannel) {
        this.googlePlayChannel = googlePlayChannel;
    }

    public boolean isGooglePlayChannel() {
        return googlePlayChannel;
    }
}

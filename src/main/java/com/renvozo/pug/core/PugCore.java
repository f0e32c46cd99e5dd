package com.renvozo.pug.core;

import app.core.PugWorker;

/**
 * The log core: holds the one worker that its bridges use.
 */
public class PugCore {

    private final PugWorker worker = new PugWorker();

    public PugWorker getWorker() {
        return worker;
    }
}

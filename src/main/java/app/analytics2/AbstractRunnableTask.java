/*
 * Abstract Runnable base that adds only a private debug flag.
 */
package app.analytics2;

import logging.Logger2;

public abstract class AbstractRunnableTask implements Runnable {
    private static final boolean debug = Logger2.DEBUG;
}

package app.core;

/**
 * The log core's worker, which PugBridge hands files to.
 */
public class PugWorker {
}

package storage

/**
 * Base of the storage helpers (caches that are cleared by their own static calls).
 */
abstract class ToolBase

package storage

/**
 * Base of the storage tools (CacheBase and its caches); their callers use no member of it.
 */
abstract class ToolBase

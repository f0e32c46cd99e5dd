/*
 * Abstract type that extends ToolBase and declares no members of its own.
 */
package storage

abstract class CacheBase : ToolBase()

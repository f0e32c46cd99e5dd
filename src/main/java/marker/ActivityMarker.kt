package marker

/**
 * Marks a community page that the app's page tracking treats as one of its own.
 */
interface ActivityMarker

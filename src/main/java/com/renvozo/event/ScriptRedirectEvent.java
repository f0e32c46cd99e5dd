package com.renvozo.event;

/**
 * Posted sticky when a chat opened from a redirect script has loaded its partner, for the screens
 * that the script left behind; it carries no data.
 */
public class ScriptRedirectEvent {
}

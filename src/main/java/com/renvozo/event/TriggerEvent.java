/*
 * Empty of fields, so its type is the only thing it carries.
 */
package com.renvozo.event;

public class TriggerEvent {
}

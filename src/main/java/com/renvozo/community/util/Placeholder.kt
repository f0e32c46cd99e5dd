/*
 * Declares an empty class with no state or behavior.
 */
package com.renvozo.community.util

class Placeholder {
}

package com.renvozo.util;

/**
 * Declares no members, and being package-private it is only reachable inside com.renvozo.util.
 */
class EmptyStub {
}

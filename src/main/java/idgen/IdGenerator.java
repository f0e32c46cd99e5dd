package idgen;

import java.util.UUID;

/**
 * New ids for shared items: each call gives a different one.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}

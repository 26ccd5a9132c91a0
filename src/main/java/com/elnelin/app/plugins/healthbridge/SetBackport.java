package com.elnelin.app.plugins.healthbridge;

import java.util.Set;

/** Returns an immutable set holding the single element, via Set.of. */
final class SetBackport {
    /**
     * The raw return type lets one helper feed any aggregate metric. Set.of throws on a null
     * element.
     */
    static Set setOf(Object element) {
        return Set.of(element);
    }
}

/*
 * Pairs an int index with a creation Date, taken from the current clock or from a given
 * millisecond timestamp.
 */
package com.belvomex.freecell;

import java.util.Date;

class IndexedTimestamp {
    final int index;
    final Date created;

    IndexedTimestamp(int index) {
        this.index = index;
        created = new Date();
    }

    IndexedTimestamp(int index, long timeMillis) {
        this.index = index;
        created = new Date(timeMillis);
    }
}

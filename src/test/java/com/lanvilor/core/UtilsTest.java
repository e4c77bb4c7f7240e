/*
 * Checks two Utils helpers: the readable file size, under a fixed US locale, and the sort order
 * picked by a numeric index, where an index past the known range gives null.
 */
package com.lanvilor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void formatFileSizeStepsUpAUnitEvery1024() {
        Locale locale = Locale.getDefault();
        // The decimal separator follows the default locale, and under US 1536 bytes, 1536 / 1024 =
        // 1.5, prints as 1.5 KB. The finally block restores the earlier default for later tests.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("1023 B", Utils.formatFileSize(1023));
            assertEquals("1.5 KB", Utils.formatFileSize(1536));
            assertEquals("5 MB", Utils.formatFileSize(5L * 1024 * 1024));
            assertEquals("2 TB", Utils.formatFileSize(2L * 1024 * 1024 * 1024 * 1024));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void sortOrderIndexPicksColumnAndDirection() {
        Utils.SortOrder newestFirst = Utils.createSortOrder(2);
        assertEquals("modified", newestFirst.filesColumn);
        assertFalse(newestFirst.filesColumnAsc);
        assertFalse(newestFirst.dirsColumnAsc);
        assertEquals("size", Utils.createSortOrder(5).dirsColumn);
        assertNull(Utils.createSortOrder(6));
    }
}

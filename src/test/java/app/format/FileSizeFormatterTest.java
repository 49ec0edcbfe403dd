package app.format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileSizeFormatterTest {

    @Test
    public void picksTheLargestUnitThatReachesOne() {
        assertEquals("0.5 KB", FileSizeFormatter.formatSize(512));
        assertEquals("3 MB", FileSizeFormatter.formatSize(3 * 1024 * 1024));
        assertEquals("3 GB", FileSizeFormatter.formatSize(3f * 1024 * 1024 * 1024));
        assertEquals("2.25 GB", FileSizeFormatter.formatSize(2.25f * 1024 * 1024 * 1024));
        assertEquals("12.5 GB", FileSizeFormatter.formatSize(12.5f * 1024 * 1024 * 1024));
    }

    @Test
    public void negativeSizesKeepTheirSignAfterTheUnitIsChosen() {
        assertEquals("-2 MB", FileSizeFormatter.formatSize(-2 * 1024 * 1024));
    }
}

package app.zip;

/**
 * Size and start offset of a zip file's central directory, as read from its end record.
 */
public class ZipEndRecord {
    public long size;
    public long offset;
}

public final class GlyphTable extends FrameSet {
    private byte[] data;

    GlyphTable() {
        this.data = null;
    }

    final void setData(final byte[] data) {
        this.data = data;
        this.buildTable();
    }

    // Maps a character code (Latin-1, Cyrillic, en dash) to a slot in the byte table
    final int lookupGlyph(final int ch) {
        // Code points 256 to 1039 map to slot 0; bytes are masked with 0xFF so codes 128 to 255
        // index the upper half of the table.
        return this.data[((ch <= 255) ? ((byte)ch) : ((ch >= 1040) ? ((ch == 1058) ? Byte.MIN_VALUE : ((ch == 8211) ? (byte) 45 : ((byte)(ch - 1040 + 151)))) : (byte) 0)) & 0xFF] & 0xFF;
    }
}

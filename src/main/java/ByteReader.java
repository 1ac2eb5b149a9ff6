final class ByteReader {
    byte[] buffer;
    int index;
    // true: most significant byte first
    private boolean bigEndian;

    public ByteReader(final byte[] buffer) {
        this(buffer, true);
    }

    public ByteReader(final byte[] buffer, final boolean bigEndian) {
        this.buffer = buffer;
        this.index = 0;
        this.bigEndian = bigEndian;
    }

    public final int readUnsignedByte() {
        return this.buffer[this.index++] & 0xFF;
    }

    public final byte readByte() {
        return this.buffer[this.index++];
    }

    public final short readShort() {
        // Truncating to short sign-extends, so 0xFFFF reads as -1.
        return (short)this.readNumber(2);
    }

    public final int readNumber(final int byteCount) {
        int value = 0;
        // Bytes are read in stream order; i picks the shift, so with bigEndian the first byte
        // lands in the highest position, e.g. 0x12 0x34 gives 0x1234.
        for (int i = byteCount; i-- > 0; value |= this.readUnsignedByte() << ((this.bigEndian ? i : (byteCount - 1 - i)) << 3)) {}
        return value;
    }

    public final void writeByte(final byte b) {
        this.buffer[this.index++] = b;
    }

    public final void writeNumber(final int value, final int byteCount) {
        int i = byteCount;
        while (i-- > 0) {
            // Writes the low byteCount bytes in the same order readNumber expects, so a value written and
            // read with the same settings round-trips.
            this.writeByte((byte) (value >> ((this.bigEndian ? i : (byteCount - 1 - i)) << 3)));
        }
    }

    public final boolean atEnd() {
        // A null buffer counts as exhausted, so callers can test it before reading.
        return this.buffer == null || this.index >= this.buffer.length;
    }
}

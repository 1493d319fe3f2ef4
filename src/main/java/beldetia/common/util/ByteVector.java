package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable array of bytes.
 *
 */
public class ByteVector {

    /**
     * Starts with room for 64 bytes; the array only grows, never shrinks.
     */
    private byte[] data = new byte[64];
    private int size = 0;

    /**
     * Appends <em>length</em> bytes of <em>bytes</em>, beginning at <em>offset</em>.
     */
    public void addElements(byte[] bytes, int offset, int length) {

        if (size + length > data.length) {
            // Grows to double the capacity, or to exactly the size needed if that is more. For
            // example, 60 of 64 bytes held plus 100 appended gives max(128, 160) = 160.
            data = Arrays.copyOf(data, Math.max(2 * data.length, size + length));
        }
        System.arraycopy(bytes, offset, data, size, length);
        size += length;
    }

    /** Returns a copy of the bytes held. */
    public byte[] toArray() {

        return Arrays.copyOf(data, size);
    }

    /** Removes the byte at <em>index</em>; the bytes after it move one place down. */
    public void removeElementAt(int index) {

        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
    }

    /**
     * Keeps the array and its capacity; later appends overwrite the old bytes.
     */
    public void removeAllElements() {

        size = 0;
    }
}

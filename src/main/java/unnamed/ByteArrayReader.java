/*
 * Reads from an in-memory byte array, copying up to the requested length into the start of the
 * target and advancing position by the amount copied.
 */
package unnamed;

public final class ByteArrayReader extends ByteSource {
    public byte[] buffer;
    public int position;

    @Override
    public final int read(int length, byte[] target) {
        if (target.length < 0 || length < 0 || length > target.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int min = Math.min(this.buffer.length - this.position, length);
        // Returns -1 both when the buffer is used up and when length is 0.
        if (min == 0) {
            return -1;
        }
        System.arraycopy(this.buffer, this.position, target, 0, min);
        this.position += min;
        return min;
    }
}

/*
 * A leaf encoding node that writes exactly bitCount bits of its value to a ByteWriter and ignores
 * the buffer argument.
 */
package unnamed;

public final class EncodingBitField extends EncodingNode {
  public final short bitCount;

  public final short bitValue;

  public EncodingBitField(EncodingNode parent, int value, int bitCount) {
    super(parent);
    this.bitValue = (short)value;
    this.bitCount = (short)bitCount;
  }

  @Override
  public final void write(ByteWriter writer, byte[] buffer) {
    writer.writeBits(this.bitValue, this.bitCount);
  }

  @Override
  public final String toString() {
    short s = this.bitCount;
    // the extra leading bit keeps leading zeros and is cut off again
    return "<" + Integer.toBinaryString(1 << s | ((1 << s) - 1 & this.bitValue | 1 << s)).substring(1) + ">";
  }
}

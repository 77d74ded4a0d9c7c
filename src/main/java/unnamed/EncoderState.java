/*
 * Holds one immutable step of a bit-stream encoder: a chain of EncodingNode values in which each
 * new node wraps the previous head, the current mode, the count of bytes pending in an open binary
 * run, and the total bit cost. Each operation returns a new state and leaves this one unchanged,
 * so candidate states can share chains and be compared with canFit. ModeTables entries pack a code
 * in the low 16 bits and its bit length in the high 16 bits.
 */
package unnamed;

public final class EncoderState {
    public static final EncoderState EMPTY = new EncoderState(EncodingNode.EMPTY, 0, 0, 0);
    public final int bits;
    public final int count;
    public final int mode;
    public final EncodingNode stream;

    public EncoderState(EncodingNode head, int encodingMode, int length, int bitLength) {
        this.stream = head;
        this.mode = encodingMode;
        this.count = length;
        this.bits = bitLength;
    }

    public final EncoderState advance(int newLength) {
        EncodingNode node = this.stream;
        int mode = this.mode;
        int bits = this.bits;
        EncodingBitField newNodes;
        // Modes 4 and 2 are first latched to mode 0, and the latch code and its length are added
        // before the byte is counted.
        if (mode == 4 || mode == 2) {
            int entry = ModeTables.LATCH_TABLE[mode][0];
            int delta = entry >> 16;
            newNodes = new EncodingBitField(node, 65535 & entry, delta);
            node = newNodes;
            bits += delta;
            mode = 0;
        }

        // The byte's cost depends on how long the run already is, and the 2078th byte flushes the
        // run into the stream at once.
        if (this.count == 0 || this.count == 31) {
            bits += 18;
        } else if (this.count == 62) {
            bits += 9;
        } else {
            bits += 8;
        }

        EncoderState newState = new EncoderState(node, mode, this.count + 1, bits);
        if (newState.count == 2078) {
            newState = newState.flushTo(newLength + 1);
        }

        return newState;
    }

    /**
     * Turns the pending run into a BinaryShiftNode starting at pos - count; for example, pos 10
     * with 3 pending bytes starts at 7. The bit total stays the same because advance already
     * charged for those bytes.
     */
    public final EncoderState flushTo(int pos) {
        if (this.count == 0) {
            return this;
        } else {
            EncodingNode newNodes = new BinaryShiftNode(this.stream, pos - this.count, this.count);
            return new EncoderState(newNodes, this.mode, 0, this.bits);
        }
    }

    /**
     * True when this state, after moving to other's mode, costs no more bits than other. Ten extra
     * bits are charged when other has an open run and this state has none, or has a longer one.
     */
    public final boolean canFit(EncoderState other) {
        int v0 = ModeTables.LATCH_TABLE[this.mode][other.mode];
        int toBits = this.bits + (v0 >> 16);
        if (other.count > 0 && (this.count == 0 || this.count > other.count)) {
            toBits += 10;
        }

        return toBits <= other.bits ? true : false;
    }

    public final EncoderState withOpcode(int newMode, int bit) {
        EncodingNode newStream = this.stream;
        int currentModeCode;

        int newModeCode;
        int newModeBits;
        if (newMode != this.mode) {
            newModeCode = ModeTables.LATCH_TABLE[this.mode][newMode];
            newModeBits = newModeCode >> 16;
            newStream = new EncodingBitField(newStream, 65535 & newModeCode, newModeBits);
            newModeCode = newModeBits + 0;
        } else {
            newModeCode = 0;
        }

        if (newMode == 2) {
            currentModeCode = 4;
        } else {
            currentModeCode = 5;
        }

        newModeBits = newModeCode + currentModeCode;
        newStream = new EncodingBitField(newStream, bit, currentModeCode);
        // count is reset to 0 without adding a BinaryShiftNode, so a pending run must be flushed
        // with flushTo first to stay in the stream.
        return new EncoderState(newStream, newMode, 0, this.bits + newModeBits);
    }

    /**
     * Keeps the mode. Writes the SHIFT_TABLE code in 4 bits from mode 2 or 5 bits otherwise, then
     * literalMode in 5 bits, so from mode 2 this adds 9 bits.
     */
    public final EncoderState withLiteral(int literalValue, int literalMode) {
        int currentModeCode;
        if (this.mode == 2) {
            currentModeCode = 4;
        } else {
            currentModeCode = 5;
        }

        int newModeBits = currentModeCode + 5;
        int newModeCode = ModeTables.SHIFT_TABLE[this.mode][literalValue];
        EncodingNode sequence = new EncodingBitField(this.stream, newModeCode, currentModeCode);
        sequence = new EncodingBitField(sequence, literalMode, 5);
        return new EncoderState(sequence, this.mode, 0, this.bits + newModeBits);
    }

    @Override
    public final String toString() {
        return String.format("%s bits=%d bytes=%d", ModeTables.MODE_NAMES[this.mode], this.bits, this.count);
    }
}

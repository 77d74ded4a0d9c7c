/*
 * UTF-8 helpers over Strings and byte arrays. encodedLength sizes a String's encoding, encodeUtf8
 * writes it into a bounded region of an array, and isValidUtf8 checks a byte range. Validation
 * skips the leading ASCII bytes and hands the rest to validatePartialSequence, which walks
 * sequences of two to four bytes and calls partialSequenceState when the limit cuts a sequence
 * off. Unpaired surrogates make the encoder and the length counter throw Utf8IndexException.
 */
package unnamed;

public abstract class Utf8Utils {
    public static final int ZERO;

    static {
        ZERO = 0;
        if (PlatformFeatures.DIRECT_ARRAY_ACCESS && PlatformFeatures.DIRECT_BUFFER_ACCESS) {
            int baseOffset = MemoryLayout.ARRAY_BASE_OFFSET;
        }
    }

    /**
     * Returns the state of an incomplete sequence that starts at index - 1 and ends at limit,
     * or -1 if the bytes cannot start a valid sequence.
     */
    public static int partialSequenceState(byte[] byteString, int index, int limit) {
        // remaining counts the bytes after the lead at index - 1, which may be 0, 1 or 2; any
        // other count raises AssertionError. Each accepted byte is XORed into the next higher
        // 8-bit slot of the result.
        int remaining = limit - index;
        byte byte1 = byteString[index - 1];
        switch (remaining) {
            case 1: {
                byte byte2 = byteString[index];
                // The comparisons are on signed bytes, so <= (byte) 0xbf accepts only 0x80 to 0xbf
                // and <= (byte) 0xf4 accepts only 0x80 to 0xf4.
                if (byte1 <= (byte) 0xf4 && byte2 <= (byte) 0xbf) {
                    return (byte2 << 8) ^ byte1;
                }
                return -1;
            }
            case 2: {
                byte byte2 = byteString[index];
                byte byte3 = byteString[index + 1];
                if (byte1 <= (byte) 0xf4 && byte2 <= (byte) 0xbf && byte3 <= (byte) 0xbf) {
                    return (byte3 << 16) ^ ((byte2 << 8) ^ byte1);
                }
                return -1;
            }
            case 0:
                if (byte1 <= (byte) 0xf4) {
                    return byte1;
                }
                return -1;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Encodes the string as UTF-8 into dst starting at offset, writing at most size bytes.
     * Returns the position after the last written byte.
     */
    public static int encodeUtf8(String input, byte[] dst, final int offset, final int size) {
        // end is one past the last writable index. Only end is checked, so offset + size must fit
        // inside dst.
        int cursor = offset;
        int end = offset + size;

        int numberOfBytesToEncode = input.length();

        // Fast path for the leading ASCII characters
        int i = 0;
        // The ASCII fast path writes at cursor + i while cursor stays fixed, and stops at the
        // first char of 0x80 or more or when the region is full.
        while (i < numberOfBytesToEncode && i + cursor < end) {
            char c = input.charAt(i);
            if (c < 0x80) {
                dst[cursor + i] = (byte) c;
                i++;
            } else {
                break;
            }
        }

        // Every char was ASCII and fit, so "abc" at offset 5, for example, returns 8.
        if (i == numberOfBytesToEncode) {
            cursor += numberOfBytesToEncode;
            return cursor;
        }

        cursor += i;

        // Each char takes the shortest form it needs. If the remaining room is too small for that
        // form, control falls through to the final else.
        for (; i < numberOfBytesToEncode; i++) {
            char c = input.charAt(i);
            if (c < 0x80 && cursor < end) {
                dst[cursor++] = (byte) c;
            } else if (c < 0x800 && cursor <= end - 2) {
                // 2 byte sequence
                dst[cursor++] = (byte) (c >>> 6 | 0x3c0);
                // For c = 0xe9 the lead byte above is 0xc3, because the byte cast drops the bits
                // above 8, and this continuation byte is 0xa9.
                dst[cursor++] = (byte) (c & 0x3f | 0x80);
            } else if ((c < 0xd800 || c > 0xdfff) && cursor <= end - 3) {
                // 3 byte sequence
                dst[cursor++] = (byte) (c >>> 12 | 0x1e0);
                // For c = 0x20ac the three bytes are 0xe2, 0x82 and 0xac. Surrogates are excluded
                // from this branch so they reach the pair handling below.
                dst[cursor++] = (byte) (c >>> 6 & 0x3f | 0x80);
                dst[cursor++] = (byte) (c & 0x3f | 0x80);
            } else {
                // Reached for surrogates, and for any char once room runs out. With four bytes of
                // room, c must be a high surrogate followed by its low partner, and the pair
                // consumes two input chars.
                if (cursor <= end - 4) {
                    // 4 byte sequence, needs a valid surrogate pair
                    if (i + 1 != input.length()) {
                        char low = input.charAt(++i);
                        if (Character.isSurrogatePair(c, low)) {
                            int codePoint = Character.toCodePoint(c, low);
                            dst[cursor++] = (byte) ((codePoint) >>> 18 | 0xf0);
                            dst[cursor++] = (byte) (((codePoint) >>> 12) & 0x3f | 0x80);
                            dst[cursor++] = (byte) (((codePoint) >>> 6) & 0x3f | 0x80);
                            dst[cursor++] = (byte) (codePoint & 0x3f | 0x80);
                            continue;
                        }
                        // i has already moved to the second char, so i - 1 reports the position of
                        // the bad surrogate.
                        throw new Utf8IndexException(i - 1, numberOfBytesToEncode);
                    }
                    // A surrogate that is the last char has no partner.
                    throw new Utf8IndexException(i, numberOfBytesToEncode);
                }
                // When room is short, an invalid surrogate is reported as Utf8IndexException
                // before the size error.
                if (c >= 0xd800 && c <= 0xdfff) {
                    if (i + 1 == input.length() || !Character.isSurrogatePair(c, input.charAt(i + 1))) {
                        throw new Utf8IndexException(i, numberOfBytesToEncode);
                    }
                }
                // not enough room left for the encoded character
                throw new ArrayIndexOutOfBoundsException(
                        "Failed writing " + c + " at index " + cursor);
            }
        }

        return cursor;
    }

    /**
     * Returns the number of bytes needed to encode the string as UTF-8.
     */
    public static int encodedLength(String sequence) {
        int len = sequence.length();
        int extraBytes = 0;
        // skip the leading ASCII characters
        int i = 0;
        while (i < len && sequence.charAt(i) < 0x80) {
            i++;
        }
        // Starts at one byte per char and adds the extras: 1 for 0x80 to 0x7ff, and 2 for 0x800
        // and above. A surrogate pair gets 2 extra on top of its 2 chars, making 4 bytes.
        int utf8Length = len;
        while (i < len) {
            char c = sequence.charAt(i);
            // (0x7f - c) >>> 31 is 1 only when c > 0x7f, because the difference is then negative
            // and its sign bit moves to bit 0; c = 0xe9 adds 1.
            if (c < 0x800) {
                // adds 1 for characters of 0x80 and above
                utf8Length += ((0x7f - c) >>> 31);
                i++;
                continue;
            }
            // From the first char of 0x800 or more, the rest of the string is counted here into
            // extraBytes, and the outer loop then ends by break.
            int length = sequence.length();
            for (; i < length; i++) {
                char next = sequence.charAt(i);
                if (next < 0x800) {
                    extraBytes += ((0x7f - next) >>> 31);
                } else {
                    extraBytes += 2;
                    // codePointAt gives a value below 65536 when the surrogate at i does not start
                    // a valid pair, including a lone low surrogate, and that throws; a valid pair
                    // skips its low half.
                    if (next >= 0xd800 && next <= 0xdfff) {
                        // a surrogate pair takes 4 bytes for 2 chars
                        if (Character.codePointAt(sequence, i) < 65536) {
                            throw new Utf8IndexException(i, length);
                        }
                        i++;
                    }
                }
            }
            // A total that wrapped past the int range ends up below len, and the exception message
            // then adds 2^32 to show the unwrapped count.
            utf8Length += extraBytes;
            break;
        }
        if (utf8Length < len) {
            // the length overflowed
            throw new IllegalArgumentException(
                    "UTF-8 length does not fit in int: " + (utf8Length + (1L << 32)));
        }
        return utf8Length;
    }

    public static boolean isValidUtf8(byte[] bytes, int index, int limit) {
        // Non-negative signed bytes are ASCII and are skipped; an empty or all-ASCII range returns
        // true.
        for (; index < limit && bytes[index] >= 0; index++) {
        }
        return index >= limit || validatePartialSequence(bytes, index, limit);
    }

    /**
     * Checks the bytes from index on, starting at the first non-ASCII byte.
     */
    private static boolean validatePartialSequence(byte[] bytes, int index, int limit) {
        while (index < limit) {
            int next = index + 1;
            int byte1 = bytes[index];
            // ASCII bytes skip this block and advance by one at the end of the loop.
            if (byte1 < 0) {
                // As a signed compare this covers 0x80 to 0xdf, so stray continuation bytes land
                // here and fail the 0xc2 check, as do the overlong leads 0xc0 and 0xc1.
                if (byte1 < (byte) 0xe0) {
                    // 2 byte sequence
                    if (next < limit) {
                        if (byte1 >= (byte) 0xc2) {
                            index += 2;
                            if (bytes[next] > (byte) 0xbf) {
                                return false;
                            }
                            continue;
                        }
                        return false;
                    }
                } else if (byte1 < (byte) 0xf0) {
                    // 3 byte sequence
                    if (next < limit - 1) {
                        // The branch needs the lead plus two more bytes before limit, and it
                        // rejects 0xe0 followed by a byte below 0xa0 and 0xed followed by 0xa0 or
                        // above.
                        int third = index + 2;
                        byte byte2 = bytes[next];
                        if (byte2 <= (byte) 0xbf && (byte1 != (byte) 0xe0 || byte2 >= (byte) 0xa0) &&
                                (byte1 != (byte) 0xed || byte2 < (byte) 0xa0)) {
                            index += 3;
                            if (bytes[third] > (byte) 0xbf) {
                                return false;
                            }
                            continue;
                        }
                        return false;
                    }
                    // The limit cuts the sequence off. The state's low byte is the lead, or it is
                    // -1, so it is never 0 and the method returns false.
                    byte1 = partialSequenceState(bytes, next, limit);
                } else {
                    // 4 byte sequence
                    if (next < limit - 2) {
                        // The branch needs the lead plus three more bytes before limit.
                        int third = index + 2;
                        int byte2 = bytes[next];
                        if (byte2 <= (byte) 0xbf) {
                            byte2 += 0x70;
                            // The lead's low 4 bits end up at the top of the int, and the sum
                            // shifted right by 30 is 0 only for allowed pairs. Lead 0xf0 with 0x90
                            // gives 0 and passes; 0xf0 with 0x8f gives -1 and fails; 0xf4 with
                            // 0x90 gives 1 and fails.
                            if (byte2 + (byte1 << 28) >> 30 == 0) {
                                int fourth = index + 3;
                                if (bytes[third] <= (byte) 0xbf) {
                                    index += 4;
                                    if (bytes[fourth] <= (byte) 0xbf) {
                                        continue;
                                    }
                                }
                                return false;
                            }
                        }
                        return false;
                    }
                    byte1 = partialSequenceState(bytes, next, limit);
                }
                // A 2-byte lead cut off by limit still holds its negative value here, so that case
                // returns false as well.
                return byte1 == 0;
            }
            index = next;
        }
        return true;
    }
}

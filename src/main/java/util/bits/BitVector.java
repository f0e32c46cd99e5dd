/*
 * Growable sequence of bits packed into int words, filled low bit first within each word. Bits are
 * only appended: appendBits writes a value high bit first, and copyBytes packs bits into bytes
 * with the first bit in the top position.
 */
package util.bits;

import java.util.Arrays;

public final class BitVector
implements Cloneable {

	private int size;
	private int[] words;

	public BitVector() {
		size = 0;
		words = new int[1];
	}

	/**
	 * Grows to exactly the words needed (33 bits needs 2 words); batch appends reserve once so
	 * per-bit appends don't reallocate.
	 */
	private void ensureCapacity(int capacity) {
		if (capacity > words.length << 5) {
			int[] old = words;
			words = allocateWords(capacity);
			System.arraycopy(old, 0, words, 0, old.length);
		}
	}

	private static int[] allocateWords(int bits) {
		return new int[(bits + 31) / 32];
	}

	public void appendBit(boolean bit) {
		ensureCapacity(size + 1);
		// Bit i lives in word i/32 at position i%32, so bit 37 is bit 5 of words[1].
		if (bit)
			words[size / 32] |= 1 << (size % 32);
		size++;
	}

	public void appendAll(BitVector x) {
		int len = x.size;
		ensureCapacity(size + len);
		for (int i = 0; i < len; i++)
			appendBit(x.getBit(i));
	}

	/**
	 * Appends the low len bits of val, highest first: val 6 with len 3 appends 1, 1, 0.
	 */
	public void appendBits(int val, int len) {
		if (len < 0 || len > 32)
			throw new IllegalArgumentException("Num bits must be between 0 and 32");
		
		ensureCapacity(size + len);
		while (len > 0) {
			appendBit(((val >> (len - 1)) & 1) == 1);
			len--;
		}
	}


	@Override
	public BitVector clone() {
		return new BitVector(words.clone(), size);
	}


	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BitVector))
			return false;
		else {
			BitVector other = (BitVector)obj;
			return size == other.size && Arrays.equals(words, other.words);
		}
	}


	/**
	 * Not checked against size: past size but within capacity it reads false, beyond capacity it
	 * throws.
	 */
	public boolean getBit(int index) {
		return (words[index / 32] & (1 << (index % 32))) != 0;
	}


	public int getSize()     { return size; }

	/**
	 * Rounds up, so 9 bits give 2 bytes.
	 */
	public int getByteSize() { return (size + 7) / 8; }


	@Override
	public int hashCode() {
		return size * 31 + Arrays.hashCode(words);
	}


	/**
	 * Reads 8*len bits from bitOff; bits 1,0,1,0,0,0,0,0 give 0xA0.
	 */
	public void copyBytes(int bitOff, byte[] dst, int byteOff, int len) {
		for (int i = 0; i < len; i++, byteOff++) {
			int val = 0;
			for (int j = 0; j < 8; j++, bitOff++) {
				if (getBit(bitOff))
					val |= 1 << (7 - j);
			}
			dst[byteOff] = (byte)val;
		}
	}


	public void xor(BitVector other) {
		if (size != other.size)
			throw new IllegalArgumentException("Sizes don't match");
		for (int i = 0; i < words.length; i++)
			words[i] ^= other.words[i];
	}


	@Override
	public String toString() {
		// X for 1 and . for 0, with a space before each group of 8.
		StringBuilder sb = new StringBuilder(size + size / 8 + 1);
		for (int i = 0; i < size; i++) {
			if (i % 8 == 0)
				sb.append(' ');
			sb.append(getBit(i) ? 'X' : '.');
		}
		return sb.toString();
	}
	
	
	/**
	 * Used by clone; stores the array as given.
	 */
	BitVector(int[] words, int size) {
		this.words = words;
		this.size = size;
	}
	
}

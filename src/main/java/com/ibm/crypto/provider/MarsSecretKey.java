/*
 * Holds a 16-, 24- or 32-byte secret key as a private array that only this instance writes,
 * handing callers clones and zeroing the array on finalization. Its algorithm name, format and
 * error text come from a string table that the static initializer fills when the class loads, so
 * every constructor and getter can index it. Equality compares raw key bytes with any SecretKey
 * whose algorithm name matches the table entry.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class MarsSecretKey implements SecretKey {
	private byte key[];
	private static final String strings[];

	// Decodes the XOR-masked string table
	static {
		String table[] = new String[5];
		String next = "";
		int i = -1;
		// Each pass unmasks text with a key picked by position modulo 5. Then j, the previous
		// value of i, picks the slot: starting i at -1 sends the first pass to slot 0, and each
		// pass sets i to the next index. The pass with j equal to 3 leaves the switch and fills
		// slot 4.
		label0: do {
			int j = i;
			String text = next;
			label1: do {
				int k = text.length();
				for (i = 0; i < k; i++) {
					char chars[];
					int l = (chars = text.toCharArray())[i];
					switch (i % 5) {
					default:
						l ^= 9;
						break;

					case 0:
						l ^= 0x38;
						break;

					case 1:
						l ^= 0x17;
						break;

					case 2:
						l ^= 0x4b;
						break;

					case 3:
						l ^= 0x49;
						break;
					}
					chars[i] = (char) l;
					k = (text = new String(chars)).length();
				}

				text = text.intern();
				switch (j) {
				default:
					table[0] = text;
					next = "";
					i = 0;
					continue label0;

				case 0:
					table[1] = text;
					next = "";
					i = 1;
					continue label0;

				case 1:
					table[2] = text;
					next = "";
					i = 2;
					continue label0;

				case 2:
					table[3] = text;
					next = "";
					i = 3;
					continue label0;

				case 3:
					break;
				}
				break label1;
			} while (true);
			table[4] = text;
			break;
		} while (true);
		strings = table;
	}

	MarsSecretKey(byte keyarray[]) throws InvalidKeyException {
		this(keyarray, 0);
	}

	MarsSecretKey(byte keyarray[], int startindex) throws InvalidKeyException {
		if (keyarray == null)
			throw new InvalidKeyException(strings[3]);
		// Length counts from startindex, so a 40-byte array with startindex 8 gives 32 bytes and
		// passes, while a 20-byte array from 0 is rejected.
		if (keyarray.length - startindex != 16 && keyarray.length - startindex != 24
				&& keyarray.length - startindex != 32)
			throw new InvalidKeyException(strings[3]);

		key = new byte[keyarray.length - startindex];

		// Copying detaches the key from the caller's array, so later edits to that array leave
		// this key unchanged.
		System.arraycopy(keyarray, startindex, key, 0, key.length);
	}

	public synchronized byte[] getEncoded() {
		// Returning a clone keeps callers from changing or zeroing the stored key.
		return key.clone();
	}

	public String getAlgorithm() {
		return strings[0];
	}

	public String getFormat() {
		return strings[2];
	}

	public int hashCode() {
		int hash = 0;
		// Signed bytes are weighted by their position from 1 upward, so bytes 3 and 2 at positions
		// 1 and 2 add 3 + 4 = 7 before the XOR.
		for (int x = 1; x < key.length; hash += key[x] * x++);
		return hash ^ strings[4].hashCode();
	}

	public boolean equals(Object that) {
		if (this == that)
			return true;
		if (!(that instanceof SecretKey))
			return false;

		if (!((SecretKey) that).getAlgorithm().equalsIgnoreCase(strings[1]))
			return false;

		byte thatkey[] = ((SecretKey) that).getEncoded();
		boolean result = Arrays.equals(key, thatkey);

		// The other key's encoded array is wiped only after the comparison result is stored.
		Arrays.fill(thatkey, (byte) 0);

		return result;
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// Replacing the deserialized array with a clone gives this instance its own array.
		key = key.clone();
	}

	protected void finalize() {
		// The null check makes a repeated call do nothing.
		if (key != null) {
			Arrays.fill(key, (byte) 0);
			key = null;
		}
	}

	static final long serialVersionUID = 7035674341296138699L;
}

/*
 * Turns key specs into keys of the first file's class and back, and turns other SecretKey objects
 * into that class. MarsSecretKey's constructor checks the key length, so each method turns that
 * constructor's InvalidKeyException into the exception type its SPI contract declares. Requested
 * spec classes are resolved by name from a string table that the static initializer fills at class
 * load. Construction fails unless IBMJCE.isProviderClass accepts the runtime class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class MarsSecretKeyFactory extends SecretKeyFactorySpi {
	private static final String strings[];

	// Decodes the XOR-masked string table
	static {
		String table[] = new String[15];
		String next = "";
		int i = -1;
		label0: do {
			int j = i;
			String text = next;
			// Same slot chain as the key class, with its own mask values and 15 slots: each pass
			// stores its text in the slot after j, and the pass with j equal to 13 fills slot 14.
			label1: do {
				int k = text.length();
				for (i = 0; i < k; i++) {
					char chars[];
					int l = (chars = text.toCharArray())[i];
					switch (i % 5) {
					default:
						l ^= 0x33;
						break;

					case 0:
						l ^= 0x59;
						break;

					case 1:
						l ^= 0x22;
						break;

					case 2:
						l ^= 0x25;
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
					table[4] = text;
					next = "";
					i = 4;
					continue label0;

				case 4:
					table[5] = text;
					next = "";
					i = 5;
					continue label0;

				case 5:
					table[6] = text;
					next = "";
					i = 6;
					continue label0;

				case 6:
					table[7] = text;
					next = "";
					i = 7;
					continue label0;

				case 7:
					table[8] = text;
					next = "";
					i = 8;
					continue label0;

				case 8:
					table[9] = text;
					next = "";
					i = 9;
					continue label0;

				case 9:
					table[10] = text;
					next = "";
					i = 10;
					continue label0;

				case 10:
					table[11] = text;
					next = "";
					i = 11;
					continue label0;

				case 11:
					table[12] = text;
					next = "";
					i = 12;
					continue label0;

				case 12:
					table[13] = text;
					next = "";
					i = 13;
					continue label0;

				case 13:
					break;
				}
				break label1;
			} while (true);
			table[14] = text;
			break;
		} while (true);
		strings = table;
	}

	public MarsSecretKeyFactory() {
		if (!IBMJCE.isProviderClass(getClass()))
			throw new SecurityException(strings[1]);
		else
			return;
	}

	protected SecretKey engineGenerateSecret(KeySpec keyspec) throws InvalidKeySpecException {
		SecretKey secretkey;
		try {
			// Null and every spec type other than the two handled ones are rejected before any
			// cast.
			if (keyspec == null
					|| !(keyspec instanceof MarsKeySpec) && !(keyspec instanceof SecretKeySpec))
				throw new InvalidKeySpecException(strings[0]);

			if (keyspec instanceof MarsKeySpec) {
				MarsKeySpec marsspec = (MarsKeySpec) keyspec;
				// Length is not checked here. A spec holding 20 bytes fails in the MarsSecretKey
				// constructor and is turned into InvalidKeySpecException below.
				secretkey = new MarsSecretKey(marsspec.getKey());
			} else {
				SecretKeySpec key = (SecretKeySpec) keyspec;
				secretkey = new MarsSecretKey(key.getEncoded());
			}
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(e.getMessage());
		}
		return secretkey;
	}

	protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keyspec) throws InvalidKeySpecException {
		try {
			// Any key implementation passes if its algorithm and format names match the table
			// entries, not just MarsSecretKey.
			if (key == null
					|| !(key instanceof SecretKey)
					|| !key.getAlgorithm().equalsIgnoreCase(strings[7])
					|| !key.getFormat().equalsIgnoreCase(strings[6]))
				throw new InvalidKeySpecException(strings[3]);

			// A failed lookup ends up as InvalidKeySpecException with the class-loader message
			// appended to a table prefix.
			Class marsspecClass = Class.forName(strings[4]);
			Class secretspecClass = Class.forName(strings[5]);

			// isAssignableFrom accepts the named spec class or a subclass of it. The MarsKeySpec
			// branch is tested first, so it wins if both match.
			if (keyspec != null && marsspecClass.isAssignableFrom(keyspec))
				return new MarsKeySpec(key.getEncoded());
			if (keyspec != null && secretspecClass.isAssignableFrom(keyspec))
				return new SecretKeySpec(key.getEncoded(), strings[2]);
			else
				throw new InvalidKeySpecException(strings[8]);
		} catch (ClassNotFoundException e) {
			throw new InvalidKeySpecException(strings[10] + e.getMessage());
		} catch (InvalidKeyException ike) {
			// Only the MarsKeySpec constructor can throw this checked exception here. Its message
			// is replaced by a fixed table entry.
			throw new InvalidKeySpecException(strings[9]);
		}
	}

	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		try {
			if (key == null
					|| !key.getAlgorithm().equalsIgnoreCase(strings[12])
					|| !key.getFormat().equalsIgnoreCase(strings[14]))
				throw new InvalidKeyException(strings[11]);

			// A key already of this class is returned as the same object, with no copy.
			if (key instanceof MarsSecretKey)
				return key;
			else
				return new MarsSecretKey(key.getEncoded());
		} catch (InvalidKeyException e) {
			// Every failure, including a bad length, is thrown again with one fixed message, so
			// the constructor's own message is dropped.
			throw new InvalidKeyException(strings[13]);
		}
	}
}

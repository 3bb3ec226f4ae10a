/*
 * Holds the parameters of a password-based MAC (a salt, a one-way-function algorithm, an iteration
 * count and a MAC algorithm) as a JCA AlgorithmParametersSpi. The fields are filled either from a
 * PBMParameterSpec or from a DER SEQUENCE, and both paths finish in checkParameters.
 * engineGetParameterSpec and engineGetEncoded then rebuild a spec or write the same four fields,
 * in the order the DER parser reads them. An engineInit overload must run first, because the
 * getters dereference the fields.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class PBMParameters
extends AlgorithmParametersSpi {

	/**
	 * Must be non-empty once checkParameters has run; the spec path stores a clone and the DER
	 * path stores the octet string as read.
	 */
	private byte[] salt;
	private AlgorithmId owf;
	/**
	 * Must be at least 1 after validation.
	 */
	private int iterationCount;
	private AlgorithmId mac;
	/**
	 * Message and name table filled by the static block, indexed by the exceptions, the name
	 * checks and engineToString.
	 */
	private static final String[] STRINGS = new String[28];

	@Override
	protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
		try {
			if (!(algorithmParameterSpec instanceof PBMParameterSpec)) {
				throw new InvalidParameterSpecException(STRINGS[0]);
			}
		}
		catch (InvalidParameterSpecException invalidParameterSpecException) {
			throw invalidParameterSpecException;
		}
		// Cloning keeps this object's salt array separate from the array the spec returned.
		this.salt = ((PBMParameterSpec)algorithmParameterSpec).getSalt().clone();
		this.owf = ((PBMParameterSpec)algorithmParameterSpec).getOwf();
		this.iterationCount = ((PBMParameterSpec)algorithmParameterSpec).getIterationCount();
		this.mac = ((PBMParameterSpec)algorithmParameterSpec).getMac();
		this.checkParameters();
	}

	/**
	 * Checks run in a fixed order (salt, owf, owf name, count, mac, mac name), and the first
	 * failure throws.
	 */
	private void checkParameters() throws InvalidParameterSpecException {
		try {
			try {
				if (this.salt == null || this.salt.length == 0) {
					throw new InvalidParameterSpecException(STRINGS[12]);
				}
				if (this.owf == null) {
					throw new InvalidParameterSpecException(STRINGS[23]);
				}
				String owfName = this.owf.getName();
				try {
					// The owf name must equal one of three table entries, ignoring case; a
					// non-matching name is embedded in the exception message.
					if (!owfName.equalsIgnoreCase(STRINGS[17])) {
						try {
							if (!owfName.equalsIgnoreCase(STRINGS[13])) {
								try {
									if (!owfName.equalsIgnoreCase(STRINGS[15])) {
										throw new InvalidParameterSpecException(STRINGS[20] + owfName + STRINGS[18]);
									}
								}
								catch (InvalidParameterSpecException invalidParameterSpecException) {
									throw invalidParameterSpecException;
								}
							}
						}
						catch (InvalidParameterSpecException invalidParameterSpecException) {
							throw invalidParameterSpecException;
						}
					}
				}
				catch (InvalidParameterSpecException invalidParameterSpecException) {
					throw invalidParameterSpecException;
				}
				try {
					// For example, a count of 0 or -5 fails here, with the count appended to the
					// message.
					if (this.iterationCount < 1) {
						throw new InvalidParameterSpecException(STRINGS[22] + this.iterationCount + "");
					}
				}
				catch (InvalidParameterSpecException invalidParameterSpecException) {
					throw invalidParameterSpecException;
				}
				try {
					if (this.mac == null) {
						throw new InvalidParameterSpecException(STRINGS[16]);
					}
				}
				catch (InvalidParameterSpecException invalidParameterSpecException) {
					throw invalidParameterSpecException;
				}
				String macName = this.mac.getName();
				try {
					// Only one MAC name is accepted, compared ignoring case.
					if (!macName.equalsIgnoreCase(STRINGS[14])) {
						throw new InvalidParameterSpecException(STRINGS[19] + macName + STRINGS[21]);
					}
				}
				catch (InvalidParameterSpecException invalidParameterSpecException) {
					throw invalidParameterSpecException;
				}
			}
			catch (InvalidParameterSpecException invalidParameterSpecException) {
				throw invalidParameterSpecException;
			}
		}
		catch (InvalidParameterSpecException invalidParameterSpecException) {
			throw invalidParameterSpecException;
		}
	}

	@Override
	protected void engineInit(byte[] byArray) throws IOException {
		try {
			DerValue derValue = new DerValue(byArray);
			// Tag 48 (0x30) is the DER SEQUENCE tag, which engineGetEncoded also writes.
			if (derValue.getTag() != 48) {
				throw new IOException(STRINGS[7]);
			}
			// Rewinds the contents stream so the fields are read from the start of the sequence.
			derValue.getData().reset();
			// Each empty-stream check before a read gives a truncated sequence its own error; for
			// example, a sequence holding only a salt and an owf fails before the integer is read.
			if (derValue.getData().available() == 0) {
				throw new IOException(STRINGS[10]);
			}
			this.salt = derValue.getData().getOctetString();
			if (derValue.getData().available() == 0) {
				throw new IOException(STRINGS[5]);
			}
			this.owf = AlgorithmId.parse(derValue.getData().getDerValue());
			if (derValue.getData().available() == 0) {
				throw new IOException(STRINGS[11]);
			}
			this.iterationCount = derValue.getData().getInteger().intValue();
			if (derValue.getData().available() == 0) {
				throw new IOException(STRINGS[8]);
			}
			this.mac = AlgorithmId.parse(derValue.getData().getDerValue());
			// Any bytes left after the MAC AlgorithmId are rejected.
			if (derValue.getData().available() != 0) {
				throw new IOException(STRINGS[9]);
			}
			try {
				this.checkParameters();
			}
			catch (InvalidParameterSpecException invalidParameterSpecException) {
				// This overload may only throw IOException, so a validation failure is wrapped,
				// with its text appended.
				throw new IOException(STRINGS[6] + invalidParameterSpecException);
			}
		}
		catch (NumberFormatException numberFormatException) {
			// A NumberFormatException raised while parsing is reported as an IOException.
			throw new IOException(STRINGS[4]);
		}
	}

	@Override
	protected void engineInit(byte[] byArray, String string) throws IOException {
		// The format name is ignored, so only DER input is handled.
		this.engineInit(byArray);
	}

	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> clazz) throws InvalidParameterSpecException {
		try {
			// The requested class must be a supertype of the class loaded by name from the table;
			// if that class cannot be loaded, the lookup failure becomes an
			// InvalidParameterSpecException.
			if (!Class.forName(STRINGS[2]).isAssignableFrom(clazz)) {
				throw new InvalidParameterSpecException(STRINGS[3]);
			}
			return clazz.cast((AlgorithmParameterSpec)new PBMParameterSpec(this.salt, this.owf, this.iterationCount, this.mac));
		}
		catch (ClassNotFoundException classNotFoundException) {
			throw new InvalidParameterSpecException(STRINGS[1] + classNotFoundException.getMessage());
		}
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		// The inner stream collects the fields and the outer stream wraps them in one SEQUENCE.
		DerOutputStream derOutputStream = new DerOutputStream();
		DerOutputStream derOutputStream2 = new DerOutputStream();
		derOutputStream2.putOctetString(this.salt);
		this.owf.encode(derOutputStream2);
		derOutputStream2.putInteger(BigInteger.valueOf(this.iterationCount));
		this.mac.encode(derOutputStream2);
		derOutputStream.write((byte)48, derOutputStream2);
		return derOutputStream.toByteArray();
	}

	@Override
	protected byte[] engineGetEncoded(String string) throws IOException {
		// The format name is ignored, so the output is the same DER encoding.
		return this.engineGetEncoded();
	}

	@Override
	protected String engineToString() {
		HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
		// The salt is shown as a hex dump, and the other fields use their own string forms.
		return STRINGS[25] + hexDumpEncoder.encodeBuffer(this.salt) + ""
				+ STRINGS[24] + this.owf.toString() + ""
				+ STRINGS[27] + this.iterationCount + "\n"
				+ STRINGS[26] + this.mac.toString() + "";
	}

	static {
		// XOR-decodes each message table entry with a five-value repeating key
		for (int index = 0; index < STRINGS.length; ++index) {
			String encoded = "";
			char[] chars = encoded.toCharArray();
			for (int position = 0; position < chars.length; ++position) {
				char ch = chars[position];
				// The key value is chosen by position modulo 5; for example, position 7 gives 7 %
				// 5 = 2 and so uses 0x70.
				switch (position % 5) {
					case 0: {
						chars[position] = (char)(ch ^ 0x71);
						break;
					}
					case 1: {
						chars[position] = (char)(ch ^ 0xE);
						break;
					}
					case 2: {
						chars[position] = (char)(ch ^ 0x70);
						break;
					}
					case 3: {
						chars[position] = (char)(ch ^ 0x4A);
						break;
					}
					default: {
						chars[position] = (char)(ch ^ 0x15);
					}
				}
			}
			// Each entry is interned, so equal entries share one String instance.
			PBMParameters.STRINGS[index] = new String(chars).intern();
		}
	}
}

package com.ibm.crypto.provider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

public class RSAPSSSignature extends SignatureSpi {

	double modBits = 0.0D;
	private int emLen;
	private double emBits;
	private MessageDigest digest;
	private MessageDigest mgfDigest;
	private boolean digestReset;

	// keys; only the one for the current operation is set
	private RSAPrivateKey privateKey;
	private RSAPublicKey publicKey;
	protected SecureRandom random;

	// padding object
	private RSAPadding padding;
	PSSParameterSpec pssParams = PSSParameterSpec.DEFAULT;	
	private static final String strings[];

	static {
		// encoded message and algorithm strings, decoded by XOR
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
				case 0:
					mask = 17;
					break;
				case 1:
					mask = 126;
					break;
				case 2:
					mask = 51;
					break;
				case 3:
					mask = 117;
					break;
				default:
					mask = 98;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}

	// constructor method with PSSParameterSpec
	RSAPSSSignature(PSSParameterSpec pssParams) {
		this.pssParams = pssParams;
		try {
			this.digest = MessageDigest.getInstance(pssParams.getDigestAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException(e);
		}
		this.digestReset = true;
	}

	// constructor method without PSSParameterSpec
	public RSAPSSSignature() {
		this(new PSSParameterSpec(strings[1], strings[0], MGF1ParameterSpec.SHA1, 20, 1));
	}

	/*
	 * Initialize this signature object with the specified public key for
	 * verification operations.
	 * 
	 * @see
	 * java.security.SignatureSpi#engineInitVerify(java.security.PublicKey)
	 */
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {

		RSAPublicKey rsaKey = (RSAPublicKey) RSAKeyFactory.toRSAKey(publicKey);
		this.privateKey = null;
		this.publicKey = rsaKey;
		this.random = JCAUtil.getSecureRandom();

		this.modBits = (double) (rsaKey.getModulus().bitLength());
		this.emBits = this.modBits - 1;
		this.emLen = (int) Math.ceil(emBits / 8);

		initRsa(rsaKey, random);
	}

	/*
	 * Initialize this signature object with the specified private key for
	 * signing operations.
	 * 
	 * @see
	 * java.security.SignatureSpi#engineInitSign(java.security.PrivateKey)
	 */
	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		this.random = JCAUtil.getSecureRandom();
		engineInitSign(privateKey, this.random);
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
		RSAPrivateKey rsaKey = (RSAPrivateKey) RSAKeyFactory.toRSAKey(privateKey);

		this.modBits = (double) (rsaKey.getModulus().bitLength());
		this.emBits = this.modBits - 1;
		this.emLen = (int) Math.ceil(emBits / 8);

		this.privateKey = rsaKey;
		this.publicKey = null;
		this.random = random;
		initRsa(rsaKey, random);
	}

	private void initRsa(RSAKey key, SecureRandom random) throws InvalidKeyException {
		int byteLength = RSACore.getByteLength(key);
		try {
			this.padding = RSAPadding.getInstance(RSAPadding.PAD_RAW, byteLength, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
		resetDigest();
	}

	private void resetDigest() {
		this.digest.reset();
		this.digestReset = true;
	}

	private byte[] digestAndReset() {
		this.digestReset = true;
		return this.digest.digest();
	}

	// update methods
	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		this.digest.update(b);
		this.digestReset = false;
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		this.digest.update(b, off, len);
		this.digestReset = false;
	}

	@Override
	protected void engineUpdate(ByteBuffer byteBuffer) {
		this.digest.update(byteBuffer);
		this.digestReset = false;
	}

	// sign the data and return the signature
	/* (non-Javadoc)
	 * @see java.security.SignatureSpi#engineSign()
	 */
	@Override
	protected byte[] engineSign() throws SignatureException {
	    byte[] digest = digestAndReset();
		byte[] encoded = null;
		try {
			encoded = encodeSignature(digest);

			byte[] padded = RSACore.rsa(encoded, this.privateKey);
			int modulusBytes = ((int) this.modBits + 7) / 8;
			return padded;
		} catch (GeneralSecurityException e) {
			throw new SignatureException(strings[2], e);
		}
	}

	/* (non-Javadoc)
	 * @see java.security.SignatureSpi#engineVerify(byte[])
	 */
	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	 {
	  if (sigBytes.length != RSACore.getByteLength(this.publicKey)) {
	      throw new SignatureException(strings[13] + sigBytes.length + strings[9] + RSACore.getByteLength(this.publicKey));
	    }
	    
	  int modulusBytes = ((int)this.modBits + 7) / 8;
	  if (sigBytes.length != modulusBytes) {
	      throw new SignatureException(strings[11] + sigBytes.length + strings[10] + RSACore.getByteLength(this.publicKey));
	    }
	    
	  byte[] digest = digestAndReset();
		try {
			byte[] paddedSig = RSACore.rsa(sigBytes, this.publicKey);

			byte[] unpadded = this.padding.unpad(paddedSig);

			if (unpadded.length > this.emLen) {
				return false;
			}

			if (unpadded.length < this.emLen) {
				byte[] tmpBytes = new byte[this.emLen];
				System.arraycopy(unpadded, 0, tmpBytes, this.emLen - unpadded.length, unpadded.length);
				unpadded = tmpBytes;
			}

			return decodeSignature(unpadded, digest);
		} catch (BadPaddingException e) {
			return false;
		} catch (InvalidKeyException e) {
			throw new SignatureException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new SignatureException(e);
		} catch (IOException e) {
			throw new SignatureException(strings[12], e);
		}
	}

	public byte[] encodeSignature(byte[] hash)
			throws InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
		/*
		 * 3. If emLen < hLen + sLen + 2, output "encoding error" and stop.
		 */
		if (this.emLen < hash.length + this.pssParams.getSaltLength() + 2) {
			throw new BadPaddingException(strings[25]);
		}

		/*
		 * 4. Generate a random octet string salt of length sLen; if sLen = 0,
		 * then salt is the empty string.
		 */
		byte[] salt = new byte[this.pssParams.getSaltLength()];
		this.random.nextBytes(salt);

		/*
		 * 5. Let M' = (0x)00 00 00 00 00 00 00 00 || mHash || salt;
		 */
		byte[] M_PRIME = new byte[] {
		/* padding zeros */
		0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] concat = new byte[8 + hash.length + salt.length];
		System.arraycopy(hash, 0, concat, M_PRIME.length, hash.length);
		System.arraycopy(salt, 0, concat, M_PRIME.length + hash.length, salt.length);

		/*
		 * 6. Let H = Hash(M'), an octet string of length hLen.
		 */
		this.digest.reset();
		this.digest.update(concat);
		byte[] H = this.digest.digest();

		/*
		 * 7. Generate an octet string PS consisting of emLen - sLen - hLen - 2
		 * zero octets. The length of PS may be zero.
		 */
		int psLen = this.emLen - H.length - salt.length - 2;
		byte[] PS = new byte[psLen];
		for (int i = 0; i < PS.length; i++) {
			PS[i] = 0;
		}

		/*
		 * 8. Let DB = PS || 0x)01 || salt; DB is an octet string of length
		 * emLen - hLen - 1.
		 */
		byte[] DB = new byte[this.emLen - H.length - 1];
		int dbIndex = 0;
		if (PS.length > 0) {
			System.arraycopy(PS, 0, DB, 0, PS.length);
			dbIndex += PS.length;
		}
		DB[dbIndex++] = 1;
		System.arraycopy(salt, 0, DB, dbIndex, salt.length);

		/*
		 * 9. Generate a mask by setting dbMask = MGF(H, emLen-hLen-1).
		 */
		int masklen = new byte[PS.length + 1 + salt.length].length;
		byte[] dbMask = mgf1(H, masklen);

		/*
		 * 10. Let maskedDB = DB \xor dbMask.
		 */
		byte[] maskedDB = new byte[PS.length + 1 + salt.length];
		int i = 0;
		for (byte maskByte : dbMask) {
			maskedDB[i] = (byte) (maskByte ^ DB[i++]);
		}

		/*
		 * 11. Set the leftmost 8emLen - emBits bits of the leftmost octets in
		 * maskedDB to zero.
		 */
		double dbMaskBits = 8 * emLen;
		int leftmostZeros = (int) dbMaskBits - (int) emBits;
		if (leftmostZeros > 0) {
			maskedDB[0] = (byte) (maskedDB[0] & (byte) (255 >>> leftmostZeros));
		}

		/*
		 * 12. Let EM = maskedDB || H || 0xbc
		 */
		byte[] EM = new byte[emLen];
		System.arraycopy(maskedDB, 0, EM, 0, maskedDB.length);
		System.arraycopy(H, 0, EM, maskedDB.length, H.length);
		EM[maskedDB.length + H.length] = (byte) 0xBC;
		return EM;
	}

	public boolean decodeSignature(byte[] em, byte[] hash) throws IOException, SignatureException,
			InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
		/*
		 * 3. If emLen < hLen + sLen + 2, output "inconsistent" and stop.
		 */
		if (this.emLen < hash.length + 2 + this.pssParams.getSaltLength()) {
			throw new BadPaddingException(strings[17]);
		}

		/*
		 * 4. If the rightmost octet of EM does not have hexadecimal value
		 * 0xbc,output "inconsistent" and stop.
		 */
		byte b = (byte) 0xbc;
		if ((byte) (em[this.emLen - 1] ^ b) != 0) {
			throw new BadPaddingException(strings[15]);
		}

		/*
		 * 5. Let maskedDB be the leftmost emLen - hLen 1 octets of EM, and let
		 * H be the next hLen octets.
		 */
		byte[] maskedDB = Arrays.copyOfRange(em, 0, this.emLen - hash.length - 1);
		byte[] H = Arrays.copyOfRange(em, maskedDB.length, this.emLen - 1);

		/*
		 * 6. If the leftmost 8 emLen - emBits bits of the leftmost octet in
		 * maskedDB are not all equal to zero, output "inconsistent" and stop.
		 */
		double dbMaskBits = 8 * this.emLen;
		int leftmostZeros = 8 - ((int) dbMaskBits - (int) this.emBits);
		if (leftmostZeros > 0) {
			byte zerosByte = (byte) (((-1) << leftmostZeros));
			if ((maskedDB[0] & zerosByte) != 0) {
				throw new BadPaddingException(strings[18]);
			}
		}

		/*
		 * 7. Let dbMask = MGF(H, emLen - hLen - 1).
		 */
		int masklen = new byte[this.emLen - H.length - 1].length;
		byte[] dbMask = mgf1(H, masklen);

		/*
		 * 8. Let DB = maskedDB (y)or dbMask.
		 */
		byte[] DB = new byte[dbMask.length];
		int i = 0;
		for (byte b1 : dbMask) {
			DB[i] = (byte) (b1 ^ maskedDB[i]);
			i++;
		}

		/*
		 * 9. Set to zero the leftmost 8 emLen - emBits bits of the leftmost
		 * octet in DB.
		 */
		int zeroBits = 8 * this.emLen - (int) this.emBits;
		if (zeroBits > 0) {
			DB[0] = (byte) (DB[0] & (byte) (255 >>> zeroBits));
		}

		/*
		 * 10. If the emLen - hLen - sLen - 2 leftmost octets of DB are not zero
		 * or if the (emLen - hLen - sLen - 1)st octet of DB is not 0x(01),
		 * output "inconsistent" and stop.
		 */
		int psLen = this.emLen - H.length - this.pssParams.getSaltLength() - 2;
		if (psLen > 0) {

			for (i = 0; i < psLen; i++) {
				if (DB[i] != 0) {
					throw new BadPaddingException(strings[16]);
				}
			}
		}

		if (DB[psLen] != 1) {
			throw new BadPaddingException(strings[14]);
		}

		/*
		 * 11. Let salt be the last sLen octets of DB.
		 */
		byte[] salt = Arrays.copyOfRange(DB, psLen + 1, DB.length);
		/*
		 * 12. Let M' = (0x)00 00 00 00 00 00 00 00 || mHash || salt ;
		 */
		byte[] M_PRIME = new byte[] {
		/* padding zeros */
		0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] concat = new byte[M_PRIME.length + hash.length + salt.length];
		System.arraycopy(M_PRIME, 0, concat, 0, M_PRIME.length);
		System.arraycopy(hash, 0, concat, M_PRIME.length, hash.length);
		System.arraycopy(salt, 0, concat, M_PRIME.length + hash.length, salt.length);
		/*
		 * 13. Let H' = Hash(M'), an octet string of length hLen.
		 */
		this.digest.reset();
		this.digest.update(concat);
		byte[] H_PRIME = this.digest.digest();

		/*
		 * 14. If H = H', output "consistent". Otherwise, output "inconsistent"
		 */
		return Arrays.equals(H, H_PRIME);
	}

	// set parameter, not supported
	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new UnsupportedOperationException(strings[8]);
	}

	// get parameter, not supported
	@Override
	@Deprecated
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new UnsupportedOperationException(strings[3]);
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if (!(params instanceof PSSParameterSpec)) {
			throw new InvalidAlgorithmParameterException();
		}
		this.pssParams = (PSSParameterSpec) params;
		try {
			this.digest = MessageDigest.getInstance(this.pssParams.getDigestAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	private byte[] mgf1(byte[] seed, int masklen) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException {

		String digestAlg = null;
		String maskGenAlg = null;
		digestAlg = this.pssParams.getDigestAlgorithm();
		maskGenAlg = this.pssParams.getMGFAlgorithm();
		if (!maskGenAlg.equalsIgnoreCase(strings[4])) {
			throw new InvalidAlgorithmParameterException(strings[6] + maskGenAlg);
		}

		/*
		 * get the mgf hash; falls back to the signature digest algorithm when
		 * no MGF parameters are set.
		 */
		String mgfDigestAlg = null;
		if (this.pssParams.getMGFParameters() == null) {
			mgfDigestAlg = digestAlg;
		} else {
			MGF1ParameterSpec mgf1Params = (MGF1ParameterSpec) this.pssParams.getMGFParameters();
			mgfDigestAlg = mgf1Params.getDigestAlgorithm();
		}

		try {
			this.mgfDigest = MessageDigest.getInstance(mgfDigestAlg);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidKeyException(strings[5] + digestAlg + strings[7], e);
		}

		/*
		 * 2. Let T be the empty octet string
		 */
		byte[] output = new byte[masklen];

		/*
		 * 3. For counter from 0 to l - 1, do the following
		 */

		/*
		 * a. Let C be the octet string of length 4 representing the integer
		 * counter i2osp(counter, 4)
		 */

		/* b. Concatenate the hash of the seed mgfSeed and c to the octet string T */

		/*
		 * c. Output the leading maskLen octets of T as the octet string mask.
		 */
		int hLen = this.mgfDigest.getDigestLength();
		int l_asterisk = masklen / hLen;
		if (masklen % hLen > 0) {
			l_asterisk++;
		}

		byte counter[] = new byte[4];
		byte output2[] = new byte[hLen];

		for (int i = 0; i < l_asterisk; i++) {

			counter[0] = (byte) (i >>> 24);
			counter[1] = (byte) (i >>> 16);
			counter[2] = (byte) (i >>> 8);
			counter[3] = (byte) i;

			this.mgfDigest.update(seed, 0, seed.length);
			this.mgfDigest.update(counter);
			try {
				this.mgfDigest.digest(output2, 0, output2.length);
			} catch (DigestException e) {
				throw new BadPaddingException(e.toString());
			}

			for (int j = 0; j < output2.length; j++) {
				if (i * hLen + j < masklen) {
					output[i * hLen + j] = output2[j];
				}
			}
		}
		return output;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() throws InvalidParameterException {
		if (this.pssParams == null) {
			return null;
		}
		AlgorithmParameters algParams = null;
		try {
			algParams = AlgorithmParameters.getInstance(strings[22], strings[21]);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException(strings[20] + e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[24]);
		}
		try {
			algParams.init(this.pssParams);
		} catch (InvalidParameterSpecException e) {
			e.printStackTrace();
			throw new RuntimeException(strings[23] + e.getMessage());
		}
		return algParams;
	}

	String toHex(byte[] ba) {
	    String digits = strings[19];
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < ba.length; i++) {
	      int temp = ba[i] & 0xFF;
	      sb.append(digits.charAt(temp >> 4));
	      sb.append(digits.charAt(temp & 0xF));
	    }
	    return sb.toString();
	  }
}

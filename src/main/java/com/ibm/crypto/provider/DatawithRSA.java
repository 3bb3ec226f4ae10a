/*
 * Implements an RSA signature engine that signs the buffered message bytes directly. An init
 * method converts the key through RSAKeyFactory, keeps it for that mode only, and builds a
 * PAD_BLOCKTYPE_1 padding sized to the modulus byte length. Updates collect bytes in a growing
 * buffer. engineSign pads at most the first 36 bytes and applies the private key. engineVerify
 * applies the public key to the signature, unpads the result and compares it with those bytes.
 */
package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

public final class DatawithRSA extends SignatureSpi{

	// private key, if initialized for signing
	private RSAPrivateKey privateKey;

	// public key, if initialized for verifying
	private RSAPublicKey publicKey;

	// padding object
	private RSAPadding padding;
	
		// internal buffer
		private static final int BUFFER_SIZE = 256;
		private int bufOfs = 0;
		private byte[] buf = new byte[BUFFER_SIZE];

	/**
	 * The single message used when signing fails; each character is XORed with a mask picked by
	 * its position modulo 5.
	 */
	private static final String TEXT;

	static {
		// undo the XOR masking of the encoded literal
		char[] chars = "".toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			switch (pos % 5) {
			case 0:
				mask = 46;
				break;
			case 1:
				mask = 86;
				break;
			case 2:
				mask = 74;
				break;
			case 3:
				mask = 94;
				break;
			default:
				mask = 126;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
		}
		TEXT = new String(chars).intern();
	}
	
	@Override
	protected void engineSetParameter(final String param, final Object value) {
		// parameters are ignored
	}

	@Override
	protected Object engineGetParameter(final String param) {
		return null;
	}

	@Override
	protected void engineInitSign(final PrivateKey key)
			throws InvalidKeyException {
		privateKey = (RSAPrivateKey) RSAKeyFactory.toRSAKey(key);
		publicKey = null;
		initPadding(privateKey);
	}

	@Override
	protected void engineInitVerify(final PublicKey key)
			throws InvalidKeyException {
		publicKey = (RSAPublicKey) RSAKeyFactory.toRSAKey(key);
		privateKey = null;
		initPadding(publicKey);
	}

	/**
	 * Shared by both init methods: empties the buffer and sizes the padding to the key's modulus,
	 * turning a padding setup failure into InvalidKeyException.
	 */
	private void initPadding(final RSAKey rsaKey) throws InvalidKeyException {
		// initialize the padding object
		bufOfs = 0;
		final int len = RSACore.getByteLength(rsaKey);
		try {
			padding = RSAPadding.getInstance(RSAPadding.PAD_BLOCKTYPE_1, len);
		} catch (final InvalidAlgorithmParameterException iape) {
			throw new InvalidKeyException(iape.getMessage());
		}
	}

	/**
	 * When the byte would fill the last slot, buf is replaced by a copy with BUFFER_SIZE spare
	 * slots, as in the block form below.
	 */
	@Override
	protected void engineUpdate(final byte b) {
			if(buf.length <= bufOfs + 1) {
			    byte[] newbuf = new byte[bufOfs + BUFFER_SIZE];
			    System.arraycopy(buf, 0, newbuf, 0, bufOfs);
			     buf = newbuf;
			}
	
			buf[bufOfs] = b;
			bufOfs++;
		}

	@Override
	protected void engineUpdate(final byte[] buffer, final int offset,
			final int length) {
			if(buf.length <= bufOfs + length) {
			    byte[] newbuf = new byte[bufOfs + length + BUFFER_SIZE];
			    System.arraycopy(buf, 0, newbuf, 0, bufOfs);
			     buf = newbuf;
			}
	
			System.arraycopy(buffer,offset, buf, bufOfs, length);
			bufOfs+=length;
		}

	@Override
	protected byte[] engineSign() throws SignatureException {
		
		byte[] digest;
			// only the first DIGEST_SIZE bytes of the data are signed
			int DIGEST_SIZE = 36;
		    // Data beyond 36 bytes is ignored and fewer bytes are signed as they are; the buffer
		    // is emptied either way.
		    if(bufOfs >= DIGEST_SIZE) {
			byte[] tmp = new byte[DIGEST_SIZE];
			System.arraycopy(buf, 0, tmp, 0, DIGEST_SIZE);
			digest = tmp;
		    } else {
			digest = new byte[bufOfs];
			System.arraycopy(buf, 0, digest, 0, bufOfs);
			bufOfs = 0;
		    }	
		    
		bufOfs = 0;
		try {
			final byte[] pad = padding.pad(digest);
			return RSACore.rsa(pad, privateKey);
		} catch (final GeneralSecurityException gsx) {
			throw new SignatureException(TEXT, gsx);
		}

	}

	@Override
	protected boolean engineVerify(final byte[] signature)
			throws SignatureException {
		byte[] digest;
		int DIGEST_SIZE=36;
		if(bufOfs >= DIGEST_SIZE) {
			byte[] tmp = new byte[DIGEST_SIZE];
			System.arraycopy(buf, 0, tmp, 0, DIGEST_SIZE);
			digest = tmp;
		    } else {
			// With no buffered data the check fails before the signature is processed.
			if(bufOfs == 0) return false;
			digest = new byte[bufOfs];
			System.arraycopy(buf, 0, digest,0,bufOfs);
			bufOfs = 0;
		    }
		bufOfs = 0;

		try {
			final byte[] dec = RSACore.rsa(signature, publicKey);
			// A decrypted block whose padding does not unpad counts as a failed check, not as an
			// error.
			return Arrays.equals(digest, padding.unpad(dec));
		} catch (final BadPaddingException e) {
			return false;
		}
	}

}

/*
 * Builds elliptic-curve keys for a KeyFactory from key specifications. Private keys come from
 * PKCS#8 encodings or from a scalar s plus curve parameters. Public keys come from X.509 encodings
 * or from a point W plus curve parameters. Each is passed to this package's ECPrivateKey or
 * ECPublicKey constructor. Any other spec type is refused with InvalidKeySpecException, and
 * exporting or translating keys is not supported.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi{
	@Override
	protected PrivateKey engineGeneratePrivate(final KeySpec keySpec)
			throws InvalidKeySpecException {
		try {
			if (keySpec instanceof PKCS8EncodedKeySpec) {
				final PKCS8EncodedKeySpec pkcs8KeySpec = (PKCS8EncodedKeySpec) keySpec;
				return new ECPrivateKey(pkcs8KeySpec.getEncoded());
			} else if (keySpec instanceof ECPrivateKeySpec) {
				final ECPrivateKeySpec ecKeySpec = (ECPrivateKeySpec) keySpec;
				return new ECPrivateKey((ecKeySpec.getS()),
						(ecKeySpec.getParams()));
			}
			// Reached only for an unsupported spec type; the message comes from the STRINGS table.
			throw new InvalidKeySpecException(STRINGS[3]);
		} catch (final InvalidKeyException e) {
			throw new InvalidKeySpecException(e.getMessage());
		} catch (final InvalidParameterSpecException e) {
			throw new InvalidKeySpecException(e.getMessage());
		}
	}

	@Override
	protected PublicKey engineGeneratePublic(final KeySpec keySpec)
			throws InvalidKeySpecException {
		try {
			if (keySpec instanceof X509EncodedKeySpec) {
				final X509EncodedKeySpec x509KeySpec = (X509EncodedKeySpec) keySpec;
				return new ECPublicKey(x509KeySpec.getEncoded());
			} else if (keySpec instanceof ECPublicKeySpec) {
				final ECPublicKeySpec ecKeySpec = (ECPublicKeySpec) keySpec;
				return new ECPublicKey((ecKeySpec.getW()), (ecKeySpec
						.getParams()));
			}
			throw new InvalidKeySpecException(STRINGS[0]);
		} catch (final InvalidKeyException e) {
			throw new InvalidKeySpecException(e.getMessage());
		} catch (final InvalidParameterSpecException e) {
			throw new InvalidKeySpecException(e.getMessage());
		}
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(final Key key, final Class<T> keySpec) throws InvalidKeySpecException{
		// Always throws UnsupportedOperationException, so key specs cannot be extracted from keys
		// through this factory.
		throw new UnsupportedOperationException(STRINGS[2]);
	}

	@Override
	protected Key engineTranslateKey(final Key key) throws InvalidKeyException {
		// Likewise unsupported, so keys from other providers cannot be converted here.
		throw new UnsupportedOperationException(STRINGS[1]);
	}
	private static final String[] STRINGS;
	
	static{
		// Fills the four-entry STRINGS table. Step starts at -1, so the default branch fills slot
		// 0; steps 0 and 1 fill slots 1 and 2, and step 2 fills slot 3 and ends the loop. Each
		// character is first XORed with a mask chosen by its position modulo 5.
		String encoded="";int step=-1;int index=0;String[] table=new String[4];String[] target=table;
		String[] strings=null;
		while(true){
			// undo the XOR masking of the encoded literal
			char[] chars=encoded.toCharArray();
			for(int pos=0;pos<chars.length;pos++){
				int mask;
				switch(pos%5){
				case 0:
					mask=64;
					break;
				case 1:
					mask=52;
					break;
				case 2:
					mask=70;
					break;
				case 3:
					mask=57;
					break;
				default:
					mask=38;
					break;
				}
				chars[pos]=(char)(chars[pos]^mask);
			}
			String decoded=new String(chars).intern();
			switch(step){
			case 0:
				target[index]=decoded;
				target=table;
				index=2;
				step=1;
				encoded="";
				continue;
			case 1:
				target[index]=decoded;
				target=table;
				index=3;
				step=2;
				encoded="";
				continue;
			case 2:
				target[index]=decoded;
				strings=table;
				break;
			default:
				target[index]=decoded;
				target=table;
				index=1;
				step=0;
				encoded="";
				continue;
			}
			break;
		}
		STRINGS=strings;
	}
}

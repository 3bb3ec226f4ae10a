/*
 * Implements a DSA signature engine that signs the buffered message bytes directly, without
 * hashing them first. engineInitSign or engineInitVerify must run first. Each one copies the key's
 * p, q and g into fields, keeps only the matching secret x or public y, and empties the buffer.
 * engineUpdate calls append bytes to a growing buffer. engineSign and engineVerify read at most
 * its first 20 bytes as the number m and then reset the buffer. Signatures are a DER SEQUENCE of
 * the two INTEGERs r and s.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public class DatawithDSA extends SignatureSpi{
	private static final int STATE_UNINITIALIZED=0;
	private static final int STATE_SIGN=1;
	private static final int STATE_VERIFY=2;
	/**
	 * Holds one of the three STATE_ constants and also indexes STATE_STRINGS in toString, so the
	 * constants must stay 0, 1 and 2.
	 */
	private int state;
	private DSAParams params;
	/**
	 * Private exponent x is set only in sign mode and public value y only in verify mode; each
	 * init method nulls out the one its mode does not use.
	 */
	private BigInteger x;
	private BigInteger y;
	private BigInteger p;
	private BigInteger q;
	private BigInteger gen;
	private SecureRandom random;
	private static final int BUFFER_SIZE=256;
	private int bufOfs=0;
	private byte[] buf=new byte[BUFFER_SIZE];
	
	/**
	 * Both init methods call this after the null check and before any field changes, so an
	 * exception thrown here leaves the earlier state untouched; this version accepts every
	 * parameter set.
	 */
	protected void checkParams(DSAParams params) throws InvalidKeyException {
		
	}
	
	private static final String[] STATE_STRINGS;
	private static final String[] STRINGS;
	static{
		// Fills two message tables with a step counter. Step starts at -1, so the default branch
		// fills slot 0. Steps 0 to 10 fill slots 1 to 11, and step 11 fills slot 12 and hands the
		// 13-entry table to STRINGS. Steps 12 to 14 then fill a fresh 3-entry table, which becomes
		// STATE_STRINGS with one entry per state, and the loop exits.
		String encoded="";
		int step=-1;
		String[] table=new String[13];
		String[] target=table;
		int index=0;
		String[] strings=null;
		String[] stateStrings=null;
		while(true){
			// undo the XOR masking of the encoded literal
			char[] chars=encoded.toCharArray();
			// Each character is XORed with one of five masks, picked by its position modulo 5,
			// before the string is interned.
			for(int pos=0;pos<chars.length;pos++){
				int mask;
				switch(pos%5){
				case 0:
					mask=101;
					break;
				case 1:
					mask=74;
					break;
				case 2:
					mask=26;
					break;
				case 3:
					mask=76;
					break;
				default:
					mask=17;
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
				target=table;
				index=4;
				step=3;
				encoded="";
				continue;
			case 3:
				target[index]=decoded;
				target=table;
				index=5;
				step=4;
				encoded="";
				continue;
			case 4:
				target[index]=decoded;
				target=table;
				index=6;
				step=5;
				encoded="";
				continue;
			case 5:
				target[index]=decoded;
				target=table;
				index=7;
				step=6;
				encoded="";
				continue;
			case 6:
				target[index]=decoded;
				target=table;
				index=8;
				step=7;
				encoded="";
				continue;
			case 7:
				target[index]=decoded;
				target=table;
				index=9;
				step=8;
				encoded="";
				continue;
			case 8:
				target[index]=decoded;
				target=table;
				index=10;
				step=9;
				encoded="";
				continue;
			case 9:
				target[index]=decoded;
				target=table;
				index=11;
				step=10;
				encoded="";
				continue;
			case 10:
				target[index]=decoded;
				target=table;
				index=12;
				step=11;
				encoded="";
				continue;
			case 11:
				target[index]=decoded;
				strings=table;
				table=new String[3];
				target=table;
				index=0;
				step=12;
				encoded="";
				continue;
			case 12:
				target[index]=decoded;
				target=table;
				index=1;
				step=13;
				encoded="";
				continue;
			case 13:
				target[index]=decoded;
				target=table;
				index=2;
				step=14;
				encoded="";
				continue;
			case 14:
				target[index]=decoded;
				stateStrings=table;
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
		STATE_STRINGS=stateStrings;
	}
	
	public DatawithDSA()throws NoSuchAlgorithmException, NoSuchProviderException{
		super();
	}
	
	protected Object engineGetParameter(String param) throws InvalidParameterException{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Accepts only a DSAPrivateKey that has parameters; a rejected key throws before any field
	 * changes, so the engine keeps its previous mode.
	 */
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException{
		if(!(key instanceof DSAPrivateKey)){
			throw new InvalidKeyException(STRINGS[3]+key);
		}
		DSAPrivateKey dsaKey = (DSAPrivateKey)key;
		DSAParams params = dsaKey.getParams();
		if(params==null){
			throw new InvalidKeyException(STRINGS[4]);
		}
		checkParams(params);
		
		state=STATE_SIGN;
		this.params=params;
		x=dsaKey.getX();
		this.y=null;
		p=params.getP();
		q=params.getQ();
		gen=params.getG();
		// Drops bytes buffered under the previous key, so the next signature covers only data fed
		// after this call.
		bufOfs=0;
	}
	
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException{
		if(!(key instanceof DSAPublicKey)){
			throw new InvalidKeyException(STRINGS[1]+key);
		}
		DSAPublicKey dsaKey = (DSAPublicKey)key;
		DSAParams params = dsaKey.getParams();
		if(params==null){
			throw new InvalidKeyException(STRINGS[0]);
		}
		checkParams(params);
		
		state=STATE_VERIFY;
		this.params=params;
		this.x=null;
		this.y=dsaKey.getY();
		p=params.getP();
		q=params.getQ();
		gen=params.getG();
		bufOfs=0;
	}
	
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Extended Euclid: r0 and r1 track the remainders and u0 and u1 the coefficient of val, so u0
	 * ends as val's inverse when the gcd is 1. For val=3 and phi=7 the pairs run (3,7), (7,3),
	 * (3,1), (1,0), and u0 ends at -2, which mod 7 gives 5, since 3*5=15≡1.
	 */
	private BigInteger inverse(BigInteger val, BigInteger phi){
		BigInteger r0=val;
		BigInteger r1=phi;
		BigInteger u0=BigInteger.ONE;
		BigInteger u1=BigInteger.ZERO;
		BigInteger r,u;
		
		while(r1.compareTo(BigInteger.ZERO) > 0){
			BigInteger q=r0.divide(r1);
			r=r0.subtract(q.multiply(r1));
			r0=r1;
			r1=r;
			u=u0.subtract(q.multiply(u1));
			u0=u1;
			u1=u;
		}
		
		BigInteger inverse=u0.mod(phi);
		return inverse;
	}
	
	protected byte[] engineSign() throws SignatureException{
		byte[] digest;
		// only the first DIGEST_SIZE bytes of the data are signed
		int DIGEST_SIZE = 20;
		// Data beyond 20 bytes is ignored, and shorter input is used as it is; the buffer is
		// emptied before signing.
		if (bufOfs >= DIGEST_SIZE) { 
		digest = new byte[DIGEST_SIZE]; 
		System.arraycopy(buf, 0, digest, 0, DIGEST_SIZE); 
		} else { 
		digest = new byte[bufOfs]; 
		System.arraycopy(buf, 0, digest, 0, bufOfs); } 
		bufOfs = 0;
		BigInteger k_r, k_s;
		SecureRandom random=getSigningRandom();
		// Signum 1 reads the bytes as unsigned big-endian, so a leading byte of 0x80 or more does
		// not make m negative.
		BigInteger m = new BigInteger(1,digest);
		while(true)
		{
			// k has q's bit length, so a draw of 1 or less, or of q or more, is discarded and
			// another is drawn.
			int bits=q.bitLength();
			BigInteger k=new BigInteger(bits, random);
			if(k.compareTo(q) < 0 && k.compareTo(BigInteger.ONE) > 0)
			{
				BigInteger inv_k = inverse(k, q);
				// r = (g^k mod p) mod q and s = k^-1 (m + x r) mod q.
				BigInteger v = gen.modPow(k,p);
				BigInteger x1 = v.mod(q);
				BigInteger d = x.multiply(x1);
				BigInteger num = m.add(d);
				BigInteger n = num.multiply(inv_k);
				BigInteger s1 = n.mod(q);
				k_s = s1;
				k_r = x1;
				BigInteger signature[] = new BigInteger[2];
				signature[0]=k_r;
				signature[1]=k_s;
				try{
					// Writes r then s as DER INTEGERs inside tag 48, the SEQUENCE tag;
					// engineVerify parses exactly this shape.
					DerOutputStream out = new DerOutputStream(100);
					out.putInteger(signature[0]);
					out.putInteger(signature[1]);
					DerValue e = new DerValue((byte)48, out.toByteArray());
					return e.toByteArray();
				}catch(IOException ex){
					throw new SignatureException(STRINGS[2]);
				}
			}
		}
			
	}
	/**
	 * Chooses the random source once: the SecureRandom given to initSign, held in SignatureSpi's
	 * appRandom, or else JCAUtil's default. Because the choice is cached, a later appRandom is not
	 * picked up.
	 */
	private SecureRandom getSigningRandom() {
	    if (random == null) {
	        if (appRandom != null) {
	            random = appRandom;
	        } else {
	            random = JCAUtil.getSecureRandom();
	        }
	    }
	    return random;
	}
	
	/**
	 * Grows when the byte would fill the last slot. With 256 slots and bufOfs at 255, a 511-byte
	 * array replaces buf.
	 */
	protected void engineUpdate(byte b) throws SignatureException{
		if(buf.length <= bufOfs + 1) {
		    byte[] newbuf = new byte[bufOfs + BUFFER_SIZE];
		    System.arraycopy(buf, 0, newbuf, 0, bufOfs);
		     buf = newbuf;
		}
		buf[bufOfs] = b;
		bufOfs++;
	}

	/**
	 * The new array holds the current bytes plus len plus BUFFER_SIZE spare, so 100 buffered bytes
	 * and a 300-byte block give 656.
	 */
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException{
		if(buf.length <= bufOfs + len) {
		    byte[] newbuf = new byte[bufOfs + len + BUFFER_SIZE];
		    System.arraycopy(buf, 0, newbuf, 0, bufOfs);
		     buf = newbuf;
		}
		System.arraycopy(b,off, buf, bufOfs, len);
		bufOfs+=len;
	}
	
	/**
	 * A malformed encoding throws SignatureException with the parser's error appended. An r or s
	 * outside 1..q-1 gives false, and every such path empties the buffer.
	 */
	protected boolean engineVerify(byte[] signature) throws SignatureException{
		
		BigInteger rval, sval, m, v;
		byte[] digest;
		int DIGEST_SIZE=20;
		try{
			DerInputStream in = new DerInputStream(signature);
			DerValue[] values = in.getSequence(2);
			rval = values[0].getInteger();
			sval = values[1].getInteger();
		}catch (IOException e){
			bufOfs = 0;
			throw new SignatureException(STRINGS[12]+e);
		}
		
		if(rval.compareTo(BigInteger.ZERO) <= 0){
			bufOfs = 0;
			return false;
		}
		if(sval.compareTo(BigInteger.ZERO) <= 0){
			bufOfs = 0;
			return false;
		}
		if(rval.compareTo(q) >= 0){
			bufOfs = 0;
			return false;
		}
		if(sval.compareTo(q) >= 0){
			bufOfs = 0;
			return false;
		}
		if (bufOfs >= DIGEST_SIZE) { 
			digest = new byte[DIGEST_SIZE]; 
			System.arraycopy(buf, 0, digest, 0, DIGEST_SIZE); 
			} else { 
				if(bufOfs==0) 
					return false; 
				digest = new byte[bufOfs]; 
				System.arraycopy(buf, 0, digest, 0, bufOfs); 
				} 
			bufOfs = 0;
		m = new BigInteger(1,digest);
		// w = s^-1 mod q, u1 = m w mod q and u2 = r w mod q; the signature holds when (g^u1 y^u2
		// mod p) mod q equals r.
		BigInteger temp1 = sval.modInverse(q);
		BigInteger c = temp1;
		BigInteger temp2 = m.multiply(c);
		BigInteger u1 = temp2.mod(q);
		BigInteger temp3 = rval.multiply(c);
		BigInteger u2 = temp3.mod(q);
		BigInteger temp4 = gen.modPow(u1,p);
		BigInteger temp5 = y.modPow(u2,p);
		BigInteger temp6 = temp4.multiply(temp5);
		BigInteger temp7 = temp6.mod(p);
		BigInteger temp8 = temp7.mod(q);
		v = temp8;
		if(v.compareTo(rval) == 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Appends the mode name. Only after an init method, when p, q and g are set, are those three
	 * values appended in hexadecimal with their labels.
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer(128);
		buffer.append(STRINGS[7]);
		buffer.append(STATE_STRINGS[state]);
	
		buffer.append(')');
		if(state==STATE_UNINITIALIZED){
			return buffer.toString();
		}
		buffer.append(STRINGS[11]);
		buffer.append(STRINGS[10]);
		buffer.append(p.toString(16));
		buffer.append(STRINGS[5]);
		buffer.append(STRINGS[9]);
		buffer.append(q.toString(16));
		buffer.append(STRINGS[8]);
		buffer.append(STRINGS[6]);
		buffer.append(gen.toString(16));
		buffer.append("\n");
		return buffer.toString();
}
}

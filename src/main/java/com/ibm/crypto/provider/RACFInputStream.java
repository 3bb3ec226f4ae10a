/*
 * Builds a keystore byte image from the entries of a RACF key ring while the object is being
 * constructed, and then serves those bytes through the InputStream read methods. The constructor
 * obtains the ring records through loadEntries. That method uses getEntry to turn each labelled
 * record into an HWKeyEntry, holding a protected private key, or a TrustedCertEntry, and then
 * rebuilds each key entry's chain with CertificatePathBuilder. The entries are then written
 * through a DataOutputStream whose bytes also update a MessageDigest seeded by computeDigest, and
 * that digest is appended as the last bytes. The finished image is held in ba, and reads advance
 * current through it. All tracing uses the static debug and strings values, which the static
 * initializer sets before any instance exists.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A one-pass stream: all data is produced in the constructor, so a failed ring read or conversion
 * surfaces as an IOException from new, never from a read call.
 */
public class RACFInputStream extends InputStream {

	/*
	 * Serializes the RACF key ring entries into the keystore stream format:
	 * magic, version, entry count, the entries and, last, the password digest.
	 */
	public RACFInputStream(String owner, String ring, char givenPassword[])
			throws IOException {
		// The fields start cleared so that ba is still null when ring is null, which the check
		// after the ring block turns into an IOException.
		entries = null;
		baos = null;
		dos = null;
		ba = null;
		current = 0;
		racf = null;
		cf = null;
		if (debug != null) {
			Object args[] = { owner, ring, givenPassword };
			debug.entry(16384L, className, strings[52], args);
		}
		char password[] = null;
		// A null password is replaced by a fixed one from the string table, so the digest and key
		// protection below always run with some password. A given password is cloned, which leaves
		// the caller's array untouched.
		if (givenPassword == null) {
			password = strings[50].toCharArray();
		} else {
			password = givenPassword.clone();
		}
		MessageDigest messagedigest = null;
		String upperOwner = null;
		// The owner is upper-cased before lookup. A null owner stays null and is passed on as it
		// is.
		if (owner != null)
			upperOwner = owner.toUpperCase();
		// Serialization happens only for a non-null ring name. With a null ring nothing is written
		// and the constructor fails at the ba check further down.
		if (ring != null) {
			baos = new ByteArrayOutputStream();
			if (password != null) {
				try {
					// The digest must exist before any entry is written so that every byte sent
					// through dos is added to it. computeDigest has already fed it the password
					// bytes and a fixed string.
					messagedigest = computeDigest(password);
				} catch (Exception exception) {
					if (debug != null)
						debug.exception(16384L, className,
								strings[56], exception);
					throw new IOException(exception.getMessage());
				}
			}
			try {
				// The factory has to be ready before loadEntries runs, because getEntry parses
				// each record's certificate with cf.
				cf = CertificateFactory.getInstance(strings[51],
						IBMJCE.getInstance());
			} catch (Exception exception) {
				if (debug != null)
					debug.exception(16384L, className,
							strings[53], exception);
				throw new IOException(exception.getMessage(), exception);
			}
			// With a password, the DigestOutputStream sits between dos and baos, so the header and
			// every entry are hashed as they are written.
			if (password != null)
				dos = new DataOutputStream(new DigestOutputStream(baos,
						messagedigest));
			else
				dos = new DataOutputStream(baos);
			racf = new RACF();
			if (debug != null)
				racf.setDebug(true);
			// loadEntries returns entries whose chains are already rebuilt. Its size is written as
			// the count, so the count and the loop below cover the same vector, and that vector
			// only holds the two entry kinds handled there.
			entries = loadEntries(upperOwner, ring, password);
			// The header is the magic int, the version int 2 and the entry count, each written
			// big-endian by DataOutputStream.
			dos.writeInt(JCERACFKS_MAGIC);
			dos.writeInt(VERSION_2);
			dos.writeInt(entries.size());
			int i = 0;
			try {
				for (i = 0; i < entries.size(); i++) {
					Object entry = entries.elementAt(i);
					if (entry instanceof HWKeyEntry) {
						HWKeyEntry hwkeyentry = (HWKeyEntry) entry;
						String alias = hwkeyentry.alias;
						String certOwner = hwkeyentry.certOwner;
						// Tag 1 marks a key entry: alias and owner as modified UTF-8, creation
						// time in milliseconds, the protected key bytes with their length first,
						// then the chain length and, for each certificate, its type name and
						// length-prefixed encoding. An alias or owner beyond writeUTF's 65535-byte
						// limit throws, and the catch below rewraps that as an IOException.
						dos.writeInt(1);
						dos.writeUTF(alias);
						dos.writeUTF(certOwner);
						dos.writeLong(hwkeyentry.date.getTime());
						dos.writeInt(hwkeyentry.encToken.length);
						dos.write(hwkeyentry.encToken);
						int chainLength;
						// A null chain is written as length 0, so a reader still finds the chain
						// count field, followed by no certificates.
						if (hwkeyentry.chain == null)
							chainLength = 0;
						else
							chainLength = hwkeyentry.chain.length;
						dos.writeInt(chainLength);
						for (int k = 0; k < chainLength; k++) {
							byte encoded[] = hwkeyentry.chain[k]
									.getEncoded();
							dos.writeUTF(hwkeyentry.chain[k].getType());
							dos.writeInt(encoded.length);
							dos.write(encoded);
						}

					} else if (entry instanceof TrustedCertEntry) {
						TrustedCertEntry trustedcertentry = (TrustedCertEntry) entry;
						String alias = trustedcertentry.alias;
						String certOwner = trustedcertentry.certOwner;
						// Tag 2 marks a trusted certificate: the same alias, owner and time
						// fields, then a single certificate as type name and length-prefixed
						// encoding. It has no key bytes and no chain count.
						dos.writeInt(2);
						dos.writeUTF(alias);
						dos.writeUTF(certOwner);
						dos.writeLong(trustedcertentry.date.getTime());
						byte encoded[] = trustedcertentry.cert.getEncoded();
						dos.writeUTF(trustedcertentry.cert.getType());
						dos.writeInt(encoded.length);
						dos.write(encoded);
					}
				}

				if (password != null) {
					// digest() finishes the hash over the password, the fixed string and every
					// byte written so far. The result is appended as the final bytes, so a reader
					// finds it right after the last entry.
					byte passwordDigest[] = messagedigest.digest();
					dos.write(passwordDigest);
				}
				// Flushing before toByteArray ensures every written byte reaches baos. ba is set
				// only once the whole image, digest included, is complete.
				dos.flush();
				ba = baos.toByteArray();
			} catch (Exception exception) {
				exception.printStackTrace();
				if (debug != null)
					debug.text(16384L, className, strings[57],
							strings[58] + exception.toString()
									+ strings[47]);
				throw new IOException(exception.toString(), exception);
			}
		}
		// Every other failure above has already thrown, so ba is null here only when ring was
		// null.
		if (ba == null) {
			if (debug != null)
				debug.text(16384L, className,
						strings[48], strings[55]);
			throw new IOException(strings[49]);
		}
		if (debug != null)
			debug.exit(16384L, className, strings[54]);
	}

	@Override
	public int read(byte b[]) throws IOException {
		if (debug != null) {
			Object args[] = { b };
			debug.entry(16384L, className, strings[64], args);
		}
		// Reads into the whole array through the three-argument form. A null b fails on b.length
		// before any byte is copied.
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		if (debug != null) {
			Object args[] = { b, new Integer(off), new Integer(len) };
			debug.entry(16384L, className, strings[60], args);
		}
		// Returns -1 both at the end of the data and when len exceeds b.length. Otherwise the copy
		// is capped by what is left: with ba.length 10, current 7 and len 5, it copies 3 bytes,
		// returns 3 and leaves current at 10. A len of 0 with data left returns 0. If off + len
		// goes past b, arraycopy throws.
		if (b.length < len || ba.length <= current)
			return -1;
		len = Math.min(len, ba.length - current);
		System.arraycopy(ba, current, b, off, len);
		current += len;
		if (debug != null)
			debug.exit(16384L, className, strings[59], len);
		return len;
	}

	@Override
	public int read() throws IOException {
		if (debug != null)
			debug.entry(16384L, className, strings[140]);
		if (ba.length <= current)
			return -1;
		// Masking with 0xff maps a stored byte of -1 to 255, so data can never be mistaken for the
		// -1 end marker.
		int value = ba[current] & 0xff;
		current++;
		if (debug != null)
			debug.exit(16384L, className, strings[141], value);
		return value;
	}

	@Override
	public int available() {
		// The whole image is in memory, so this is the exact number of unread bytes, and it is 0
		// once everything has been read.
		return ba.length - current;
	}

	@Override
	public boolean markSupported() {
		// The stream has no rewind, which matches mark doing nothing and reset always throwing.
		return false;
	}

	@Override
	public void close() throws IOException {
		// Only the ByteArrayOutputStream is closed. ba and current are left as they are, so reads
		// after close still return the stored bytes.
		baos.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException(strings[0]);
	}

	/**
	 * Reads every record of the ring and converts each one with getEntry. A second pass then
	 * rebuilds each key entry's chain from all certificates found in the same ring. Records that
	 * getEntry maps to null are dropped. A CertificateException while building a chain keeps the
	 * entry with its one-certificate chain. Any other exception, including
	 * InvalidAlgorithmParameterException, aborts the whole load as an IOException.
	 */
	private Vector loadEntries(String owner, String ring, char password[])
			throws IOException {
		Vector loaded = new Vector();
		Vector checked = new Vector();
		ArrayList certificates = null;
		if (debug != null) {
			Object args[] = { owner, ring };
			debug.entry(16384L, className, strings[22], args);
		}
		// Uses a RACF instance of its own, so this method does not depend on the constructor's
		// racf field.
		RACF ringReader = new RACF();
		int rc = 0;
		try {
			rc = ringReader.getRecords(owner, strings[2], ring);
		} catch (Exception exception) {
			if (debug != null)
				debug.exception(16384L, className, strings[11],
						exception);
			throw new IOException(exception.getMessage());
		}
		// Return codes up to 8 let the record table be read. A higher code leaves loaded empty, so
		// an empty vector comes back and the constructor writes a count of 0 rather than failing.
		if (rc <= 8) {
			Hashtable hashtable = ringReader.getRACFHashtable();
			// Hashtable enumeration order is not insertion order, so the order of entries in the
			// image follows the table rather than the ring.
			for (Enumeration labels = hashtable.keys(); labels
					.hasMoreElements();) {
				String label = (String) labels.nextElement();
				if (debug != null)
					debug.text(16384L, className, strings[18],
							strings[28] + label);
				// This call sits outside the try below, so an IOException from getEntry propagates
				// unchanged and stops the load.
				Object entry = getEntry(hashtable, label, password);
				if (entry != null)
					loaded.addElement(entry);
				else if (debug != null)
					debug.text(16384L, className, strings[4],
							strings[6] + label + strings[30]);
			}

		}
		try {
			// The first pass builds a pool of candidate certificates: the leaf of each key entry
			// and every trusted certificate. This lets a key's chain be completed from any
			// certificate in the same ring.
			certificates = new ArrayList();
			HashSet anchors = new HashSet();
			for (Enumeration all = loaded.elements(); all
					.hasMoreElements();) {
				Object entry = all.nextElement();
				if (entry instanceof HWKeyEntry) {
					if (debug != null) {
						debug.text(16384L, className, strings[36],
								strings[1]
										+ ((HWKeyEntry) entry).chain[0]
												.getClass().getName());
						debug.text(16384L, className, strings[8],
								strings[5] + ((HWKeyEntry) entry).alias);
					}
					// chain[0] is the only element at this point, because getEntry always creates
					// one-element chains.
					certificates.add(((HWKeyEntry) entry).chain[0]);
				} else if (entry instanceof TrustedCertEntry) {
					if (debug != null) {
						debug.text(16384L, className,
								strings[12],
								strings[21]
										+ ((TrustedCertEntry) entry).cert
												.getClass().getName());
						debug.text(16384L, className, strings[32],
								strings[33] + ((TrustedCertEntry) entry).alias);
					}
					anchors.add(new TrustAnchor(((TrustedCertEntry) entry).cert,
							null));
					certificates.add(((TrustedCertEntry) entry).cert);
				}
			}

			// The second pass walks the same loaded order, so checked keeps that order.
			for (Enumeration all = loaded.elements(); all
					.hasMoreElements();) {
				Object entry = all.nextElement();
				if (entry instanceof HWKeyEntry) {
					if (debug != null)
						debug.text(16384L, className,
								strings[26],
								strings[34] + ((HWKeyEntry) entry).alias);
					try {
						X509Certificate x509certificate = ((HWKeyEntry) entry).chain[0];
						// A new builder is made for each key entry, so no path state carries over
						// from one entry to the next.
						CertificatePathBuilder builder = new CertificatePathBuilder();
						builder.build(x509certificate, certificates);
						if (builder != null
								&& (entry instanceof HWKeyEntry)) {
							// Replace the chain with the path found by the
							// builder, followed by the trusted certificate
							List list = builder.getCertificates();
							// The new chain has one slot more than the builder's list: list
							// elements fill slots 0 to n-1 in order and the trusted certificate
							// goes into slot n. For example, a two-certificate path gives a
							// three-element chain.
							int index = 0;
							((HWKeyEntry) entry).chain = new X509Certificate[list
									.size() + 1];
							// The copy happens in the loop's update expression and the body is
							// empty. When the loop ends, index points just past the last copied
							// element.
							for (Iterator iterator = list.iterator(); iterator
									.hasNext(); ((HWKeyEntry) entry).chain[index++] = (X509Certificate) iterator
									.next())
								;
							((HWKeyEntry) entry).chain[index] = (X509Certificate) builder
									.getTrustedCert();
							if (debug != null)
								debug.text(16384L, className,
										strings[17], strings[14]
												+ ((HWKeyEntry) entry).alias);
							checked.addElement(entry);
						} else {
							if (debug != null)
								debug.text(
										16384L,
										className,
										strings[13],
										strings[29]
												+ ((HWKeyEntry) entry).alias);
							checked.addElement(entry);
						}
					} catch (CertificateException certificateexception) {
						if (debug != null) {
							debug.exception(16384L, className,
									strings[23], certificateexception);
							debug.text(16384L, className,
									strings[7],
									strings[15]
											+ certificateexception.getMessage());
						}
						if (debug != null)
							debug.text(16384L, className,
									strings[16],
									strings[10]
											+ ((HWKeyEntry) entry).alias);
						checked.addElement(entry);
					}
					// Skips the trusted-certificate check, since a key entry has already been
					// handled.
					continue;
				}
				if ((entry instanceof TrustedCertEntry)) {
					if (debug != null)
						debug.text(
								16384L,
								className,
								strings[27],
								strings[24]
										+ ((TrustedCertEntry) entry).alias);
					// Trusted certificates pass through unchanged. Their certificates served only
					// as part of the pool for the key chains.
					checked.addElement(entry);
				}
			}

		} catch (InvalidAlgorithmParameterException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[25],
						e);
				debug.text(16384L, className, strings[19],
						strings[35]);
			}
			throw new IOException(strings[3],
					e);
		} catch (Exception exception) {
			if (debug != null) {
				debug.exception(16384L, className, strings[20],
						exception);
				debug.text(16384L, className, strings[9],
						exception.getMessage());
			}
			throw new IOException(exception.getMessage(), exception);
		}
		if (debug != null)
			debug.exit(16384L, className, strings[31],
					checked);
		// Returns only entries that passed through the second pass. That is every entry getEntry
		// produced, in the same order.
		return checked;
	}

	// Decodes the string table; each string is XORed with a 5-char key.
	static {
		// Each pass decodes s and stores the result at index i. A switch on the previous k then
		// picks the next index, so the first string lands at 0 and case j stores at j + 1. After
		// index 141 is filled, an inner loop decodes two more strings, giving the first to
		// Debug.getInstance and keeping the second as className, and break decode leaves both
		// loops.
		String as[] = new String[142];
		String as1[] = as;
		int i = 0;
		String s = "";
		int k = -1;
		decode: do {
			int j = k;
			char ac[] = s.toCharArray();
			int l;
			char ac1[] = ac;
			for (int i1 = 0; (l = ac1.length) > i1; i1++) {
				char ac2[] = ac1;
				int j1 = i1;
				char c = ac2[j1];
				int k1;
				// The key character is chosen by position modulo 5, so the key repeats every five
				// characters. XOR with the same key restores the original character.
				switch (i1 % 5) {
				case 0:
					k1 = 63;
					break;

				case 1:
					k1 = 81;
					break;

				case 2:
					k1 = 75;
					break;

				case 3:
					k1 = 104;
					break;

				default:
					k1 = 96;
					break;
				}
				ac2[j1] = (char) (c ^ k1);
			}

			// Interning makes equal decoded strings share one instance.
			String s1 = (new String(ac)).intern();
			// j holds the previous k and acts as the state of the loop. The default branch handles
			// the first pass, where k starts at -1.
			switch (j) {
			default:
				as1[i] = s1;
				as1 = as;
				i = 1;
				s = "";
				k = 0;
				break;

			case 0:
				as1[i] = s1;
				as1 = as;
				i = 2;
				s = "";
				k = 1;
				break;

			case 1:
				as1[i] = s1;
				as1 = as;
				i = 3;
				s = "";
				k = 2;
				break;

			case 2:
				as1[i] = s1;
				as1 = as;
				i = 4;
				s = "";
				k = 3;
				break;

			case 3:
				as1[i] = s1;
				as1 = as;
				i = 5;
				s = "";
				k = 4;
				break;

			case 4:
				as1[i] = s1;
				as1 = as;
				i = 6;
				s = "";
				k = 5;
				break;

			case 5:
				as1[i] = s1;
				as1 = as;
				i = 7;
				s = "";
				k = 6;
				break;

			case 6:
				as1[i] = s1;
				as1 = as;
				i = 8;
				s = "";
				k = 7;
				break;

			case 7:
				as1[i] = s1;
				as1 = as;
				i = 9;
				s = "";
				k = 8;
				break;

			case 8:
				as1[i] = s1;
				as1 = as;
				i = 10;
				s = "";
				k = 9;
				break;

			case 9:
				as1[i] = s1;
				as1 = as;
				i = 11;
				s = "";
				k = 10;
				break;

			case 10:
				as1[i] = s1;
				as1 = as;
				i = 12;
				s = "";
				k = 11;
				break;

			case 11:
				as1[i] = s1;
				as1 = as;
				i = 13;
				s = "";
				k = 12;
				break;

			case 12:
				as1[i] = s1;
				as1 = as;
				i = 14;
				s = "";
				k = 13;
				break;

			case 13:
				as1[i] = s1;
				as1 = as;
				i = 15;
				s = "";
				k = 14;
				break;

			case 14:
				as1[i] = s1;
				as1 = as;
				i = 16;
				s = "";
				k = 15;
				break;

			case 15:
				as1[i] = s1;
				as1 = as;
				i = 17;
				s = "";
				k = 16;
				break;

			case 16:
				as1[i] = s1;
				as1 = as;
				i = 18;
				s = "";
				k = 17;
				break;

			case 17:
				as1[i] = s1;
				as1 = as;
				i = 19;
				s = "";
				k = 18;
				break;

			case 18:
				as1[i] = s1;
				as1 = as;
				i = 20;
				s = "";
				k = 19;
				break;

			case 19:
				as1[i] = s1;
				as1 = as;
				i = 21;
				s = "";
				k = 20;
				break;

			case 20:
				as1[i] = s1;
				as1 = as;
				i = 22;
				s = "";
				k = 21;
				break;

			case 21:
				as1[i] = s1;
				as1 = as;
				i = 23;
				s = "";
				k = 22;
				break;

			case 22:
				as1[i] = s1;
				as1 = as;
				i = 24;
				s = "";
				k = 23;
				break;

			case 23:
				as1[i] = s1;
				as1 = as;
				i = 25;
				s = "";
				k = 24;
				break;

			case 24:
				as1[i] = s1;
				as1 = as;
				i = 26;
				s = "";
				k = 25;
				break;

			case 25:
				as1[i] = s1;
				as1 = as;
				i = 27;
				s = "";
				k = 26;
				break;

			case 26:
				as1[i] = s1;
				as1 = as;
				i = 28;
				s = "";
				k = 27;
				break;

			case 27:
				as1[i] = s1;
				as1 = as;
				i = 29;
				s = "";
				k = 28;
				break;

			case 28:
				as1[i] = s1;
				as1 = as;
				i = 30;
				s = "";
				k = 29;
				break;

			case 29:
				as1[i] = s1;
				as1 = as;
				i = 31;
				s = "";
				k = 30;
				break;

			case 30:
				as1[i] = s1;
				as1 = as;
				i = 32;
				s = "";
				k = 31;
				break;

			case 31:
				as1[i] = s1;
				as1 = as;
				i = 33;
				s = "";
				k = 32;
				break;

			case 32:
				as1[i] = s1;
				as1 = as;
				i = 34;
				s = "";
				k = 33;
				break;

			case 33:
				as1[i] = s1;
				as1 = as;
				i = 35;
				s = "";
				k = 34;
				break;

			case 34:
				as1[i] = s1;
				as1 = as;
				i = 36;
				s = "";
				k = 35;
				break;

			case 35:
				as1[i] = s1;
				as1 = as;
				i = 37;
				s = "";
				k = 36;
				break;

			case 36:
				as1[i] = s1;
				as1 = as;
				i = 38;
				s = "";
				k = 37;
				break;

			case 37:
				as1[i] = s1;
				as1 = as;
				i = 39;
				s = "";
				k = 38;
				break;

			case 38:
				as1[i] = s1;
				as1 = as;
				i = 40;
				s = "";
				k = 39;
				break;

			case 39:
				as1[i] = s1;
				as1 = as;
				i = 41;
				s = "";
				k = 40;
				break;

			case 40:
				as1[i] = s1;
				as1 = as;
				i = 42;
				s = "";
				k = 41;
				break;

			case 41:
				as1[i] = s1;
				as1 = as;
				i = 43;
				s = "";
				k = 42;
				break;

			case 42:
				as1[i] = s1;
				as1 = as;
				i = 44;
				s = "";
				k = 43;
				break;

			case 43:
				as1[i] = s1;
				as1 = as;
				i = 45;
				s = "";
				k = 44;
				break;

			case 44:
				as1[i] = s1;
				as1 = as;
				i = 46;
				s = "";
				k = 45;
				break;

			case 45:
				as1[i] = s1;
				as1 = as;
				i = 47;
				s = "";
				k = 46;
				break;

			case 46:
				as1[i] = s1;
				as1 = as;
				i = 48;
				s = "";
				k = 47;
				break;

			case 47:
				as1[i] = s1;
				as1 = as;
				i = 49;
				s = "";
				k = 48;
				break;

			case 48:
				as1[i] = s1;
				as1 = as;
				i = 50;
				s = "";
				k = 49;
				break;

			case 49:
				as1[i] = s1;
				as1 = as;
				i = 51;
				s = "";
				k = 50;
				break;

			case 50:
				as1[i] = s1;
				as1 = as;
				i = 52;
				s = "";
				k = 51;
				break;

			case 51:
				as1[i] = s1;
				as1 = as;
				i = 53;
				s = "";
				k = 52;
				break;

			case 52:
				as1[i] = s1;
				as1 = as;
				i = 54;
				s = "";
				k = 53;
				break;

			case 53:
				as1[i] = s1;
				as1 = as;
				i = 55;
				s = "";
				k = 54;
				break;

			case 54:
				as1[i] = s1;
				as1 = as;
				i = 56;
				s = "";
				k = 55;
				break;

			case 55:
				as1[i] = s1;
				as1 = as;
				i = 57;
				s = "";
				k = 56;
				break;

			case 56:
				as1[i] = s1;
				as1 = as;
				i = 58;
				s = "";
				k = 57;
				break;

			case 57:
				as1[i] = s1;
				as1 = as;
				i = 59;
				s = "";
				k = 58;
				break;

			case 58:
				as1[i] = s1;
				as1 = as;
				i = 60;
				s = "";
				k = 59;
				break;

			case 59:
				as1[i] = s1;
				as1 = as;
				i = 61;
				s = "";
				k = 60;
				break;

			case 60:
				as1[i] = s1;
				as1 = as;
				i = 62;
				s = "";
				k = 61;
				break;

			case 61:
				as1[i] = s1;
				as1 = as;
				i = 63;
				s = "";
				k = 62;
				break;

			case 62:
				as1[i] = s1;
				as1 = as;
				i = 64;
				s = "";
				k = 63;
				break;

			case 63:
				as1[i] = s1;
				as1 = as;
				i = 65;
				s = "";
				k = 64;
				break;

			case 64:
				as1[i] = s1;
				as1 = as;
				i = 66;
				s = "";
				k = 65;
				break;

			case 65:
				as1[i] = s1;
				as1 = as;
				i = 67;
				s = "";
				k = 66;
				break;

			case 66:
				as1[i] = s1;
				as1 = as;
				i = 68;
				s = "";
				k = 67;
				break;

			case 67:
				as1[i] = s1;
				as1 = as;
				i = 69;
				s = "";
				k = 68;
				break;

			case 68:
				as1[i] = s1;
				as1 = as;
				i = 70;
				s = "";
				k = 69;
				break;

			case 69:
				as1[i] = s1;
				as1 = as;
				i = 71;
				s = "";
				k = 70;
				break;

			case 70:
				as1[i] = s1;
				as1 = as;
				i = 72;
				s = "";
				k = 71;
				break;

			case 71:
				as1[i] = s1;
				as1 = as;
				i = 73;
				s = "";
				k = 72;
				break;

			case 72:
				as1[i] = s1;
				as1 = as;
				i = 74;
				s = "";
				k = 73;
				break;

			case 73:
				as1[i] = s1;
				as1 = as;
				i = 75;
				s = "";
				k = 74;
				break;

			case 74:
				as1[i] = s1;
				as1 = as;
				i = 76;
				s = "";
				k = 75;
				break;

			case 75:
				as1[i] = s1;
				as1 = as;
				i = 77;
				s = "";
				k = 76;
				break;

			case 76:
				as1[i] = s1;
				as1 = as;
				i = 78;
				s = "";
				k = 77;
				break;

			case 77:
				as1[i] = s1;
				as1 = as;
				i = 79;
				s = "";
				k = 78;
				break;

			case 78:
				as1[i] = s1;
				as1 = as;
				i = 80;
				s = "";
				k = 79;
				break;

			case 79:
				as1[i] = s1;
				as1 = as;
				i = 81;
				s = "";
				k = 80;
				break;

			case 80:
				as1[i] = s1;
				as1 = as;
				i = 82;
				s = "";
				k = 81;
				break;

			case 81:
				as1[i] = s1;
				as1 = as;
				i = 83;
				s = "";
				k = 82;
				break;

			case 82:
				as1[i] = s1;
				as1 = as;
				i = 84;
				s = "";
				k = 83;
				break;

			case 83:
				as1[i] = s1;
				as1 = as;
				i = 85;
				s = "";
				k = 84;
				break;

			case 84:
				as1[i] = s1;
				as1 = as;
				i = 86;
				s = "";
				k = 85;
				break;

			case 85:
				as1[i] = s1;
				as1 = as;
				i = 87;
				s = "";
				k = 86;
				break;

			case 86:
				as1[i] = s1;
				as1 = as;
				i = 88;
				s = "";
				k = 87;
				break;

			case 87:
				as1[i] = s1;
				as1 = as;
				i = 89;
				s = "";
				k = 88;
				break;

			case 88:
				as1[i] = s1;
				as1 = as;
				i = 90;
				s = "";
				k = 89;
				break;

			case 89:
				as1[i] = s1;
				as1 = as;
				i = 91;
				s = "";
				k = 90;
				break;

			case 90:
				as1[i] = s1;
				as1 = as;
				i = 92;
				s = "";
				k = 91;
				break;

			case 91:
				as1[i] = s1;
				as1 = as;
				i = 93;
				s = "";
				k = 92;
				break;

			case 92:
				as1[i] = s1;
				as1 = as;
				i = 94;
				s = "";
				k = 93;
				break;

			case 93:
				as1[i] = s1;
				as1 = as;
				i = 95;
				s = "";
				k = 94;
				break;

			case 94:
				as1[i] = s1;
				as1 = as;
				i = 96;
				s = "";
				k = 95;
				break;

			case 95:
				as1[i] = s1;
				as1 = as;
				i = 97;
				s = "";
				k = 96;
				break;

			case 96:
				as1[i] = s1;
				as1 = as;
				i = 98;
				s = "";
				k = 97;
				break;

			case 97:
				as1[i] = s1;
				as1 = as;
				i = 99;
				s = "";
				k = 98;
				break;

			case 98:
				as1[i] = s1;
				as1 = as;
				i = 100;
				s = "";
				k = 99;
				break;

			case 99:
				as1[i] = s1;
				as1 = as;
				i = 101;
				s = "";
				k = 100;
				break;

			case 100:
				as1[i] = s1;
				as1 = as;
				i = 102;
				s = "";
				k = 101;
				break;

			case 101:
				as1[i] = s1;
				as1 = as;
				i = 103;
				s = "";
				k = 102;
				break;

			case 102:
				as1[i] = s1;
				as1 = as;
				i = 104;
				s = "";
				k = 103;
				break;

			case 103:
				as1[i] = s1;
				as1 = as;
				i = 105;
				s = "";
				k = 104;
				break;

			case 104:
				as1[i] = s1;
				as1 = as;
				i = 106;
				s = "";
				k = 105;
				break;

			case 105:
				as1[i] = s1;
				as1 = as;
				i = 107;
				s = "";
				k = 106;
				break;

			case 106:
				as1[i] = s1;
				as1 = as;
				i = 108;
				s = "";
				k = 107;
				break;

			case 107:
				as1[i] = s1;
				as1 = as;
				i = 109;
				s = "";
				k = 108;
				break;

			case 108:
				as1[i] = s1;
				as1 = as;
				i = 110;
				s = "";
				k = 109;
				break;

			case 109:
				as1[i] = s1;
				as1 = as;
				i = 111;
				s = "";
				k = 110;
				break;

			case 110:
				as1[i] = s1;
				as1 = as;
				i = 112;
				s = "";
				k = 111;
				break;

			case 111:
				as1[i] = s1;
				as1 = as;
				i = 113;
				s = "";
				k = 112;
				break;

			case 112:
				as1[i] = s1;
				as1 = as;
				i = 114;
				s = "";
				k = 113;
				break;

			case 113:
				as1[i] = s1;
				as1 = as;
				i = 115;
				s = "";
				k = 114;
				break;

			case 114:
				as1[i] = s1;
				as1 = as;
				i = 116;
				s = "";
				k = 115;
				break;

			case 115:
				as1[i] = s1;
				as1 = as;
				i = 117;
				s = "";
				k = 116;
				break;

			case 116:
				as1[i] = s1;
				as1 = as;
				i = 118;
				s = "";
				k = 117;
				break;

			case 117:
				as1[i] = s1;
				as1 = as;
				i = 119;
				s = "";
				k = 118;
				break;

			case 118:
				as1[i] = s1;
				as1 = as;
				i = 120;
				s = "";
				k = 119;
				break;

			case 119:
				as1[i] = s1;
				as1 = as;
				i = 121;
				s = "";
				k = 120;
				break;

			case 120:
				as1[i] = s1;
				as1 = as;
				i = 122;
				s = "";
				k = 121;
				break;

			case 121:
				as1[i] = s1;
				as1 = as;
				i = 123;
				s = "";
				k = 122;
				break;

			case 122:
				as1[i] = s1;
				as1 = as;
				i = 124;
				s = "";
				k = 123;
				break;

			case 123:
				as1[i] = s1;
				as1 = as;
				i = 125;
				s = "";
				k = 124;
				break;

			case 124:
				as1[i] = s1;
				as1 = as;
				i = 126;
				s = "";
				k = 125;
				break;

			case 125:
				as1[i] = s1;
				as1 = as;
				i = 127;
				s = "";
				k = 126;
				break;

			case 126:
				as1[i] = s1;
				as1 = as;
				i = 128;
				s = "";
				k = 127;
				break;

			case 127:
				as1[i] = s1;
				as1 = as;
				i = 129;
				s = "";
				k = 128;
				break;

			case 128:
				as1[i] = s1;
				as1 = as;
				i = 130;
				s = "";
				k = 129;
				break;

			case 129:
				as1[i] = s1;
				as1 = as;
				i = 131;
				s = "";
				k = 130;
				break;

			case 130:
				as1[i] = s1;
				as1 = as;
				i = 132;
				s = "";
				k = 131;
				break;

			case 131:
				as1[i] = s1;
				as1 = as;
				i = 133;
				s = "";
				k = 132;
				break;

			case 132:
				as1[i] = s1;
				as1 = as;
				i = 134;
				s = "";
				k = 133;
				break;

			case 133:
				as1[i] = s1;
				as1 = as;
				i = 135;
				s = "";
				k = 134;
				break;

			case 134:
				as1[i] = s1;
				as1 = as;
				i = 136;
				s = "";
				k = 135;
				break;

			case 135:
				as1[i] = s1;
				as1 = as;
				i = 137;
				s = "";
				k = 136;
				break;

			case 136:
				as1[i] = s1;
				as1 = as;
				i = 138;
				s = "";
				k = 137;
				break;

			case 137:
				as1[i] = s1;
				as1 = as;
				i = 139;
				s = "";
				k = 138;
				break;

			case 138:
				as1[i] = s1;
				as1 = as;
				i = 140;
				s = "";
				k = 139;
				break;

			case 139:
				as1[i] = s1;
				as1 = as;
				i = 141;
				s = "";
				k = 140;
				break;

			case 140:
				as1[i] = s1;
				// strings is assigned only after all 142 slots are filled, so no method sees a
				// partly built table.
				strings = as;
				String s2 = "";
				int i2 = -1;
				do {
					int l1 = i2;
					char ac3[] = s2.toCharArray();
					char ac4[] = ac3;
					for (int k2 = 0; (l = ac4.length) > k2; k2++) {
						char ac5[] = ac4;
						int l2 = k2;
						char c1 = ac5[l2];
						int i3;
						switch (k2 % 5) {
						case 0:
							i3 = 63;
							break;

						case 1:
							i3 = 81;
							break;

						case 2:
							i3 = 75;
							break;

						case 3:
							i3 = 104;
							break;

						default:
							i3 = 96;
							break;
						}
						ac5[l2] = (char) (c1 ^ i3);
					}

					String s3 = (new String(ac3)).intern();
					switch (l1) {
					case 0:
						className = s3;
						break decode;

					default:
						// Every trace call in the class is guarded by debug != null, so tracing is
						// off whenever debug is left null here.
						debug = Debug.getInstance(s3);
						s2 = "";
						i2 = 0;
						break;
					}
				} while (true);
			}
		} while (true);
	}

	/**
	 * Converts one labelled record into a keystore entry. It returns null when the label is
	 * missing, when the record has no certificate, or for key types 2, 3 and 9. Usage 2 gives a
	 * TrustedCertEntry, and usage 8 with key type 1 or 7 gives an HWKeyEntry. Every other usage or
	 * key type ends in an IOException. It needs cf, which the constructor sets before loadEntries
	 * calls this method.
	 */
	public Object getEntry(Hashtable records, String label,
			char givenPassword[]) throws IOException {
		if (debug != null)
			debug.entry(16384L, className, strings[111],
					records, label);
		char password[] = null;
		// A null password falls back to a fixed string. A given password is used directly, not
		// cloned, so KeyProtector receives the caller's array.
		if (givenPassword == null)
			password = strings[129].toCharArray();
		else
			password = givenPassword;
		RACFObject racfobject = (RACFObject) records.get(label);
		if (racfobject == null) {
			if (debug != null) {
				debug.text(16384L, className, strings[137],
						strings[100] + label);
				debug.exit(16384L, className, strings[101], null);
			}
			return null;
		}
		if (racfobject.getCert() == null) {
			if (debug != null) {
				debug.text(16384L, className, strings[77],
						strings[121] + label);
				debug.exit(16384L, className, strings[118], null);
			}
			return null;
		}
		X509Certificate x509certificate = null;
		try {
			// The record's certificate bytes are parsed by the factory. A parse failure becomes an
			// IOException and stops the whole load.
			x509certificate = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(
							racfobject.getCert()));
		} catch (Exception exception) {
			if (debug != null) {
				debug.text(16384L, className, strings[116],
						strings[93] + exception.toString() + strings[65]);
				debug.exception(16384L, className, strings[83],
						exception);
			}
			throw new IOException(exception.getMessage(), exception);
		}
		if (debug != null) {
			debug.text(16384L, className, strings[139],
					strings[72] + label + strings[76]);
			debug.text(16384L, className, strings[75],
					strings[68] + label + strings[91]
							+ racfobject.getUsage());
		}
		// Usage 2 needs no key: only the certificate is kept, with the current time as its date.
		if (racfobject.getUsage() == 2) {
			if (debug != null)
				debug.text(16384L, className, strings[115],
						strings[69] + label + strings[78]);
			TrustedCertEntry trustedcertentry = new TrustedCertEntry();
			// The alias is a new String copy of the label used as the table key.
			trustedcertentry.alias = new String(label);
			trustedcertentry.certOwner = racfobject.getCertOwner();
			trustedcertentry.date = new Date();
			trustedcertentry.cert = x509certificate;
			if (debug != null)
				debug.exit(16384L, className, strings[113],
						trustedcertentry);
			return trustedcertentry;
		}
		if (racfobject.getUsage() == 8) {
			// A usage-8 record with a key length of 0 is rejected before its key type is examined.
			if (racfobject.getKeyLength() == 0) {
				if (debug != null)
					debug.text(16384L, className, strings[123],
							strings[114] + label + strings[103]);
				throw new IOException(strings[94] + label + strings[87]);
			}
			if (debug != null)
				debug.text(16384L, className, strings[98],
						strings[126] + label + strings[79]);
			if (racfobject.getKeyType() == 2
					|| racfobject.getKeyType() == 3
					|| racfobject.getKeyType() == 9) {
				// These key types yield no entry
				if (debug != null) {
					debug.text(
							16384L,
							className,
							strings[81],
							strings[66]
									+ label + strings[96]
									+ racfobject.getKeyType()
									+ strings[131]);
					debug.text(16384L, className, strings[67],
							strings[90] + label);
				}
				if (debug != null)
					debug.exit(16384L, className, strings[125], null);
				// A null return makes loadEntries drop this label and go on with the next one.
				return null;
			} else if (racfobject.getKeyType() == 1) {
				if (debug != null)
					debug.text(16384L, className, strings[138],
							strings[73] + label + strings[99]);
				HWKeyEntry hwkeyentry = null;
				try {
					// The entry is filled in before the key is converted, but any exception below
					// discards it and only the IOException leaves the method.
					hwkeyentry = new HWKeyEntry();
					hwkeyentry.date = new Date();
					hwkeyentry.alias = new String(label);
					hwkeyentry.certOwner = racfobject.getCertOwner();
					hwkeyentry.chain = new X509Certificate[1];
					hwkeyentry.chain[0] = x509certificate;
					hwkeyentry.keyType = racfobject.getKeyType();
					// The PKCS#8 key bytes are parsed with the KeyFactory algorithm named in
					// strings[117], and the key is then protected under the password. The
					// resulting bytes are what the constructor writes as the entry's key token.
					KeyProtector wrapper = new KeyProtector(password);
					PKCS8EncodedKeySpec pkcs8encodedkeyspec = new PKCS8EncodedKeySpec(
							racfobject.getKey());
					PrivateKey privatekey = KeyFactory
							.getInstance(strings[117], IBMJCE.getInstance())
							.generatePrivate(pkcs8encodedkeyspec);
					hwkeyentry.encToken = wrapper.protect(privatekey);
				} catch (Exception exception) {
					if (debug != null) {
						debug.text(16384L, className, strings[89],
								strings[112] + exception.toString()
										+ strings[120]);
						debug.exception(16384L, className,
								strings[107], exception);
					}
					throw new IOException(exception.getMessage(), exception);
				}
				if (debug != null)
					debug.exit(16384L, className, strings[125], hwkeyentry);
				return hwkeyentry;
			} else if (racfobject.getKeyType() == 7) {
				if (debug != null)
					debug.text(16384L, className, strings[119],
							strings[109] + label + strings[128]);
				HWKeyEntry hwkeyentry = null;
				try {
					hwkeyentry = new HWKeyEntry();
					hwkeyentry.date = new Date();
					hwkeyentry.alias = new String(label);
					hwkeyentry.certOwner = racfobject.getCertOwner();
					hwkeyentry.chain = new X509Certificate[1];
					hwkeyentry.chain[0] = x509certificate;
					hwkeyentry.keyType = racfobject.getKeyType();
					KeyProtector wrapper = new KeyProtector(password);
					PKCS8EncodedKeySpec pkcs8encodedkeyspec = new PKCS8EncodedKeySpec(
							racfobject.getKey());
					PrivateKey privatekey = KeyFactory
							.getInstance(strings[105], IBMJCE.getInstance())
							.generatePrivate(pkcs8encodedkeyspec);
					hwkeyentry.encToken = wrapper.protect(privatekey);
				} catch (Exception exception) {
					// The IOException is created first, so the same instance is traced and then
					// thrown.
					IOException ioexception = new IOException(exception
							.getMessage(), exception);
					if (debug != null) {
						debug.text(16384L, className, strings[85],
								strings[110] + exception.toString()
										+ strings[122]);
						debug.exception(16384L, className,
								strings[104], exception);
						debug.exception(16384L, className,
								strings[133], ioexception);
						debug.exit(16384L, className,
								strings[70]);
					}
					throw ioexception;
				}
				if (debug != null)
					debug.exit(16384L, className, strings[125], hwkeyentry);
				return hwkeyentry;
			} else if (racfobject.getKeyType() == 4
					|| racfobject.getKeyType() == 6) {
				IOException ioexception = new IOException(strings[130] + label
						+ strings[132] + strings[71]);
				if (debug != null) {
					debug.exception(16384L, className,
							strings[84], ioexception);
					debug.exit(16384L, className,
							strings[106]);
				}
				throw ioexception;
			} else if (racfobject.getKeyType() == 14
					|| racfobject.getKeyType() == 11
					|| racfobject.getKeyType() == 13) {
				IOException ioexception = new IOException(strings[136] + label
						+ strings[80] + strings[124]);
				if (debug != null) {
					debug.exception(16384L, className,
							strings[97], ioexception);
					debug.exit(16384L, className, strings[135]);
				}
				throw ioexception;
			} else {
				if (debug != null)
					debug.text(16384L, className, strings[86],
							strings[134] + label + strings[127]);
				throw new IOException(strings[88] + label
						+ strings[108]);
			}
		}
		// A record whose usage is neither 2 nor 8 ends here with an IOException.
		if (debug != null)
			debug.text(16384L, className, strings[102],
					strings[95] + label + strings[82]);
		throw new IOException(strings[92] + label + strings[74]);
	}

	/*
	 * Starts a digest over the password (two bytes per char, high byte
	 * first) followed by a fixed string.
	 */
	private MessageDigest computeDigest(char password[])
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Returns a digest that has been updated but not finished. The constructor keeps feeding
		// it through DigestOutputStream and calls digest() at the end. Each character becomes two
		// bytes: 'A' (0x0041) gives 0x00 and 0x41, so a 3-character password yields 6 bytes.
		MessageDigest messagedigest = MessageDigest.getInstance(strings[61],
				IBMJCE.getInstance());
		byte bytes[] = new byte[password.length * 2];
		int pos = 0;
		for (int j = 0; j < password.length; j++) {
			bytes[pos++] = (byte) (password[j] >> 8);
			bytes[pos++] = (byte) password[j];
		}

		messagedigest.update(bytes);
		// The scratch array is zeroed once it has been hashed, so the password bytes do not stay
		// in it.
		for (int k = 0; k < bytes.length; k++)
			bytes[k] = 0;

		// The fixed string is encoded with the charset named in strings[62]. An unknown charset
		// name throws UnsupportedEncodingException, which the constructor turns into an
		// IOException.
		messagedigest.update(strings[63].getBytes(strings[62]));
		return messagedigest;
	}

	/**
	 * Formats data as a hex dump: two digits per byte and a space after each group of four. After
	 * every 16 bytes the same bytes are shown as text using the charset in strings[46]. For a
	 * final partial row, padding aligns the text column. For example, 20 bytes end at i = 19, so i
	 * % 16 = 3, the padding substring starts at 3*2 + 3/4 = 6, and the text covers the 4 bytes
	 * from offset 16.
	 */
	public String x2c(byte data[]) {
		StringBuffer stringbuffer = new StringBuffer(data.length + 100);
		String padding = strings[40];
		stringbuffer.append(strings[45] + data.length
				+ strings[43] + strings[41]);
		for (int i = 0; i < data.length; i++) {
			// Masking gives 0 to 255, and values below 16 get a leading zero so every byte takes
			// two digits, for example 10 becomes 0a.
			int value = (new Byte(data[i])).intValue() & 0xff;
			if (value < 16)
				stringbuffer.append("0");
			stringbuffer.append(Integer.toHexString(value));
			try {
				if (i % 16 == 15)
					stringbuffer.append(strings[39]
							+ new String(data, i - 15, 16,
									strings[46]) + strings[44]);
				else if (i + 1 == data.length) {
					stringbuffer.append(padding.substring((i % 16) * 2
							+ (i % 16) / 4));
					stringbuffer.append((new String(data, i - i % 16, i
							% 16 + 1, strings[38]))
							+ strings[37]);
				} else if (i % 4 == 3)
					stringbuffer.append(" ");
			} catch (Exception exception) {
				if (debug != null)
					debug.exception(16384L, className,
							strings[42], exception);
			}
		}

		return stringbuffer.toString();
	}

	/**
	 * Receives everything dos writes during construction. Its bytes are copied once into ba.
	 */
	ByteArrayOutputStream baos;
	DataOutputStream dos;
	/**
	 * The complete serialized image, digest included. The read methods index it with current,
	 * which only grows.
	 */
	byte ba[];
	int current;
	/**
	 * The entries returned by loadEntries, kept after they have been serialized.
	 */
	Vector entries;
	RACF racf;
	CertificateFactory cf;
	private static Debug debug;
	/**
	 * Filled by the static initializer. Every index the methods use must lie within 0 to 141.
	 */
	private static final String strings[];
	/**
	 * The first int of the image, written before the version.
	 */
	private static final int JCERACFKS_MAGIC = -825308465;
	private static final int VERSION_2 = 2;
	private static String className;

}

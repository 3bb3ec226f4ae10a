/*
 * Implements a PKCS #12 key store on the PFX library, keeping entries in memory in a table keyed
 * by lower-cased alias. engineLoad checks the MAC and turns named keys and certificates into
 * KeyEntry and CertEntry objects. It then adds unnamed keys and certificates as anonymous entries,
 * keyed by serial number, subject and issuer. Private keys are held re-encrypted by KeyProtector
 * under the password given with them, and buildChain pairs each key with its certificate by a
 * sign-and-verify test before walking issuers upward. engineStore decrypts every key again with
 * its own password and rebuilds a PFX with new per-bag salts.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * All entries live in one Hashtable: the mutating methods lock that table, while the read methods
 * call it without a lock and rely on Hashtable's own per-call synchronization.
 */
public class PKCS12KeyStoreS extends java.security.KeyStoreSpi
{
	/**
	 * Strings unmasked once when the class loads and then used by index, as Signature and key
	 * algorithm names, a provider name, a system property name and exception message texts.
	 */
	private static final String[]	LIZ;
	/**
	 * Maps a lower-cased alias to a KeyEntry, AnonymousKeyEntry, CertEntry or AnonymousCertEntry.
	 * For anonymous entries the key is the serial number, subject and issuer text. Every lookup
	 * lower-cases its alias first, so aliases are case-insensitive.
	 */
	private Hashtable				entries				= new Hashtable();
	/**
	 * Fixed bytes that buildChain signs with a private key and then verifies with each candidate
	 * public key, to find the certificate that belongs to that key.
	 */
	private static final byte[]		challenge;
	/**
	 * Set only by engineLoad. While it is null, the certificate getters return the stored objects
	 * without generating them again.
	 */
	private CertificateFactory		certFactory			= null;
	/**
	 * Epoch zero, returned for every alias because entries record no creation time.
	 */
	private static Date				creationDate;
	/**
	 * Loaded by name when the class initializes. If loading fails it stays null, which turns off
	 * the regeneration step in both certificate getters.
	 */
	private static Class			certificateClass;
	static
	{
		// Each element goes through unmask in order, so an index into LIZ is the same index into
		// this array.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		        "", "", "", "", "", "", "" };
		LIZ = new String[encoded.length];
		for( int i = 0; i < encoded.length; i++ )
		{
			LIZ[i] = unmask( encoded[i] );
		}
		creationDate = new Date( 0 );
		challenge = unmask( "" ).getBytes();
		try
		{
			// Any exception here, not only ClassNotFoundException, leaves certificateClass null
			// instead of failing class initialization.
			certificateClass = Class.forName( unmask( "" ) );
		}
		catch( Exception e )
		{
			certificateClass = null;
		}
	}

	// The embedded strings are stored XOR-masked with a repeating five-value key.
	private static String unmask( String s )
	{
		char[] chars = s.toCharArray();
		for( int i = 0; i < chars.length; i++ )
		{
			int mask;
			// The mask repeats every five character positions, and XOR with the same value undoes
			// itself, so one function both masks and unmasks.
			switch( i % 5 )
			{
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 98;
					break;
				case 2:
					mask = 4;
					break;
				case 3:
					mask = 5;
					break;
				default:
					mask = 121;
					break;
			}
			chars[i] = (char) ( chars[i] ^ mask );
		}
		// Interning gives one shared String instance for equal unmasked texts.
		return new String( chars ).intern();
	}

	/**
	 * Returns null for an unknown alias and for CertEntry and AnonymousCertEntry entries. For
	 * either key entry type it parses the stored bytes as an EncryptedPrivateKeyInfo and lets a
	 * KeyProtector built from the caller's password recover the key.
	 */
	public Key engineGetKey( String alias, char[] password )
	        throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		Key key = null;
		Object temp = entries.get( alias.toLowerCase() );
		if( temp == null )
		{
			return null;
		}
		else if( ( temp instanceof CertEntry ) )
		{
			return null;
		}
		else if( !( temp instanceof AnonymousCertEntry ) )
		{
			// The KeyProtector is created once, before the type test, and both key branches share
			// it.
			KeyProtector crypto = new KeyProtector( password );
			if( temp instanceof KeyEntry )
			{
				byte[] encodedKey = ( (KeyEntry) temp ).protectedKey;
				EncryptedPrivateKeyInfo value = null;
				try
				{
					value = new EncryptedPrivateKeyInfo( encodedKey );
				}
				catch( IOException e )
				{
					// Stored bytes that do not parse become an UnrecoverableKeyException with a
					// LIZ message; the IOException itself is dropped.
					throw new UnrecoverableKeyException( LIZ[16] );
				}
				key = crypto.recover( value );
			}
			else if( temp instanceof AnonymousKeyEntry )
			{
				byte[] encodedKey = ( (AnonymousKeyEntry) temp ).protectedKey;
				EncryptedPrivateKeyInfo value = null;
				try
				{
					value = new EncryptedPrivateKeyInfo( encodedKey );
				}
				catch( IOException e )
				{
					throw new UnrecoverableKeyException( LIZ[15] );
				}
				key = crypto.recover( value );
			}
		}
		return key;
	}

	/**
	 * For a key entry, returns the first element of its chain. A key entry with no chain gives
	 * null, just like an unknown alias.
	 */
	public Certificate engineGetCertificate( String alias )
	{
		Certificate cert = null;
		Object temp = entries.get( alias.toLowerCase() );
		if( temp == null )
		{
			cert = null;
		}
		else if( temp instanceof CertEntry )
		{
			cert = ( (CertEntry) temp ).cert;
		}
		else if( temp instanceof AnonymousCertEntry )
		{
			cert = ( (AnonymousCertEntry) temp ).cert;
		}
		else if( ( temp instanceof KeyEntry ) && ( ( (KeyEntry) temp ).chain != null ) )
		{
			cert = ( (KeyEntry) temp ).chain[0];
		}
		else if( ( temp instanceof AnonymousKeyEntry ) && ( ( (AnonymousKeyEntry) temp ).chain != null ) )
		{
			cert = ( (AnonymousKeyEntry) temp ).chain[0];
		}
		try
		{
			// The certificate is parsed again from its encoding through certFactory only when
			// engineLoad has set a factory and the certificate is an instance of certificateClass.
			// If parsing fails, the stored object is returned.
			if( ( cert != null ) && ( certFactory != null ) && ( certificateClass != null )
			        && ( certificateClass.isInstance( cert ) ) )
			{
				byte[] encoding = cert.getEncoded();
				ByteArrayInputStream bis = new ByteArrayInputStream( encoding );
				Certificate oldcert = cert;
				try
				{
					cert = certFactory.generateCertificate( bis );
				}
				catch( Exception e )
				{
					cert = oldcert;
				}
			}
		}
		catch( Exception e )
		{
		}
		return cert;
	}

	/**
	 * Only key entries have chains, so certificate entries and unknown aliases give null. A clone
	 * is returned so callers cannot replace elements in the stored array.
	 */
	public Certificate[] engineGetCertificateChain( String alias )
	{
		Certificate[] thechain = null;
		Object temp = entries.get( alias.toLowerCase() );
		if( temp == null )
		{
			thechain = null;
		}
		else if( ( ( temp instanceof KeyEntry ) && ( ( (KeyEntry) temp ).chain != null ) ) )
		{
			thechain = ( (KeyEntry) temp ).chain.clone();
		}
		else if( ( temp instanceof AnonymousKeyEntry ) && ( ( (AnonymousKeyEntry) temp ).chain != null ) )
		{
			thechain = ( (AnonymousKeyEntry) temp ).chain.clone();
		}
		// Only the first element is tested. When it is not an instance of certificateClass, each
		// non-null element is parsed again through certFactory, and any element that fails keeps
		// its old object.
		if( ( thechain != null ) && ( certFactory != null ) && ( thechain[0] != null )
		        && ( certificateClass != null )
		        && ( !certificateClass.isInstance( thechain[0] ) ) )
		{
			for( int i = 0; i < thechain.length; i++ )
			{
				if( thechain[i] != null )
				{
					Certificate oldcert = thechain[i];
					try
					{
						byte[] encoding = thechain[i].getEncoded();
						ByteArrayInputStream bis = new ByteArrayInputStream( encoding );
						thechain[i] = certFactory.generateCertificate( bis );
					}
					catch( Exception e )
					{
						thechain[i] = oldcert;
					}
				}
			}
		}
		return thechain;
	}

	public Date engineGetCreationDate( String alias )
	{
		return creationDate;
	}

	/**
	 * Every failure, including the chain check below, is wrapped in a new KeyStoreException that
	 * carries only the message.
	 */
	public void engineSetKeyEntry( String alias, Key key, char[] password,
	        Certificate[] chain ) throws KeyStoreException
	{
		synchronized( entries )
		{
			try
			{
				KeyProtector crypto = new KeyProtector( password );
				// only private keys are stored; anything else is ignored
				if( !( key instanceof PrivateKey ) )
				{
					return;
				}
				// protectedKey holds what KeyProtector produces under the supplied password;
				// engineGetKey and engineStore later parse those bytes as an
				// EncryptedPrivateKeyInfo.
				KeyEntry entry = new KeyEntry( this );
				entry.protectedKey = crypto.protect( (PrivateKey) key );
				if( chain != null )
				{
					// A single certificate is not checked. A longer chain must link each issuer to
					// the next subject and contain no duplicate.
					if( chain.length > 1 )
					{
						if( !isChainConsistent( chain ) )
						{
							// This is thrown inside the try, so the catch below replaces it with a
							// new KeyStoreException that has the same message.
							throw new KeyStoreException( LIZ[22] );
						}
					}
					entry.chain = chain.clone();
				}
				// Any existing entry under this alias, of any kind, is replaced.
				entries.put( alias.toLowerCase(), entry );
			}
			catch( Exception e )
			{
				throw new KeyStoreException( e.getMessage() );
			}
		}
	}

	public void engineSetKeyEntry( String alias, byte[] key, Certificate[] chain )
	        throws KeyStoreException
	{
		// Keys given as raw bytes are not supported, and this method always throws.
		throw new KeyStoreException( LIZ[21] );
	}

	public void engineSetCertificateEntry( String alias, Certificate cert )
	        throws KeyStoreException
	{
		synchronized( entries )
		{
			Object temp = entries.get( alias.toLowerCase() );
			// Only a named KeyEntry blocks the overwrite; an AnonymousKeyEntry or any certificate
			// entry under the alias is replaced.
			if( ( temp != null ) && ( ( temp instanceof KeyEntry ) ) )
			{
				throw new KeyStoreException( LIZ[20] );
			}
			CertEntry entry = new CertEntry( this );
			entry.cert = cert;
			entries.put( alias.toLowerCase(), entry );
		}
	}

	public void engineDeleteEntry( String alias ) throws KeyStoreException
	{
		synchronized( entries )
		{
			// Removing an alias that is not present does nothing.
			entries.remove( alias.toLowerCase() );
		}
	}

	public Enumeration engineAliases()
	{
		// The keys are returned as stored: lower-cased names, or the serial-subject-issuer strings
		// of anonymous entries.
		return entries.keys();
	}

	public boolean engineContainsAlias( String alias )
	{

		return entries.containsKey( alias.toLowerCase() );
	}

	public int engineSize()
	{
		return entries.size();
	}

	public boolean engineIsKeyEntry( String alias )
	{
		Object temp = entries.get( alias.toLowerCase() );
		if( temp == null )
		{
			return false;
		}
		return ( ( temp instanceof KeyEntry ) || ( temp instanceof AnonymousKeyEntry ) );
	}

	public boolean engineIsCertificateEntry( String alias )
	{
		boolean isit = false;
		Object temp = entries.get( alias.toLowerCase() );
		if( temp == null )
		{
			isit = false;
		}
		else if( ( temp instanceof CertEntry ) || ( temp instanceof AnonymousCertEntry ) )
		{
			isit = true;
		}
		return isit;
	}

	/**
	 * Scans entries in table order and returns the first alias whose certificate equals cert,
	 * using the first chain element for key entries. Key entries without a chain are skipped, and
	 * null is returned when nothing matches.
	 */
	public String engineGetCertificateAlias( Certificate cert )
	{
		Certificate temp;
		for( Enumeration e = entries.keys(); e.hasMoreElements(); )
		{
			String alias = (String) e.nextElement();
			Object retrieved = entries.get( alias );
			if( retrieved instanceof CertEntry )
			{
				temp = ( (CertEntry) retrieved ).cert;
			}
			else if( retrieved instanceof AnonymousCertEntry )
			{
				temp = ( (AnonymousCertEntry) retrieved ).cert;
			}
			else if( ( retrieved instanceof KeyEntry )
			        && ( ( (KeyEntry) retrieved ).chain != null ) )
			{
				temp = ( (KeyEntry) retrieved ).chain[0];
			}
			else if( ( ( retrieved instanceof AnonymousKeyEntry ) && ( ( (AnonymousKeyEntry) retrieved ).chain != null ) ) )
			{
				temp = ( (AnonymousKeyEntry) retrieved ).chain[0];
			}
			else
			{
				continue;
			}
			// equals is called on the stored certificate, so a null argument compares false
			// instead of throwing.
			if( temp.equals( cert ) )
			{
				return alias;
			}
		}
		return null;
	}

	public void engineStore( OutputStream stream, char[] password )
	        throws IOException, NoSuchAlgorithmException, CertificateException
	{
		synchronized( entries )
		{
			// A null password is rejected before any work is done, whereas engineLoad returns
			// silently in that case.
			if( password == null )
			{
				throw new IllegalArgumentException( LIZ[17] );
			}
			// Each salt is the decimal text of a counter that starts at the current time in
			// milliseconds. Example: with counter 1000, a key gets salt "1000". Its first chain
			// certificate also gets "1000" and its second gets "1001", and the next entry then
			// starts at "1003".
			long counter = new Date().getTime();
			try
			{
				PFX pfx = new PFX();
				for( Enumeration e = entries.keys(); e.hasMoreElements(); )
				{
					String alias = (String) e.nextElement();
					Object retrieved = entries.get( alias );
					if( retrieved instanceof KeyEntry )
					{
						long uniqueNo = counter++;
						byte[] salt = String.valueOf( uniqueNo ).getBytes();
						// The stored key is decrypted with the password passed to engineStore and
						// handed to the PFX as a PrivateKey under its alias.
						KeyProtector service = new KeyProtector( password );
						byte[] encodedKey = ( (KeyEntry) retrieved ).protectedKey;
						EncryptedPrivateKeyInfo value = new EncryptedPrivateKeyInfo(
						        encodedKey );
						PrivateKey pkey = (PrivateKey) service.recover( value );
						pfx.addPrivateKey( pkey, alias, salt );
						Certificate[] chain = ( (KeyEntry) retrieved ).chain;
						if( chain != null )
						{
							for( int i = 0; i < chain.length; i++ )
							{
								pfx.addCertificate( chain[i], alias, salt );
								uniqueNo = counter++;
								salt = String.valueOf( uniqueNo ).getBytes();
							}
						}
					}
					else if( retrieved instanceof AnonymousKeyEntry )
					{
						long uniqueNo = counter++;
						byte[] salt = String.valueOf( uniqueNo ).getBytes();
						KeyProtector service = new KeyProtector( password );
						byte[] encodedKey = ( (AnonymousKeyEntry) retrieved ).protectedKey;
						EncryptedPrivateKeyInfo value = new EncryptedPrivateKeyInfo(
						        encodedKey );
						PrivateKey pkey = (PrivateKey) service.recover( value );
						// Anonymous entries are written with a null friendly name. A later load
						// therefore finds them unnamed and keys them again by serial number,
						// subject and issuer.
						pfx.addPrivateKey( pkey, null, salt );
						Certificate[] chain = ( (AnonymousKeyEntry) retrieved ).chain;
						if( chain != null )
						{
							for( int i = 0; i < chain.length; i++ )
							{
								pfx.addCertificate( chain[i], null, salt );
								uniqueNo = counter++;
								salt = String.valueOf( uniqueNo ).getBytes();
							}
						}
					}
					else if( retrieved instanceof CertEntry )
					{
						long uniqueNo = counter++;
						byte[] salt = String.valueOf( uniqueNo ).getBytes();
						pfx.addCertificate( ( (CertEntry) retrieved ).cert, alias, salt );
					}
					else if( retrieved instanceof AnonymousCertEntry )
					{
						long uniqueNo = counter++;
						byte[] salt = String.valueOf( uniqueNo ).getBytes();
						pfx.addCertificate( ( ( (AnonymousCertEntry) retrieved ).cert ), null, salt );
					}
				}
				// pfx.protect runs once, after every bag has been added, and then the PFX is
				// written to the caller's stream. Any failure becomes an IOException whose message
				// is a LIZ prefix followed by the cause's message.
				pfx.protect( LIZ[18], password );
				pfx.encode( stream );
			}
			catch( Exception e )
			{
				throw new IOException( LIZ[19] + e.getMessage() );
			}
		}
	}

	public void engineLoad( InputStream stream, char[] password )
	        throws IOException, NoSuchAlgorithmException, CertificateException
	{
		try
		{
			try
			{
				// certFactory is set only when the property value sorts before a fixed string in
				// String.compareTo order. A SecurityException while reading the property, or a
				// missing provider, leaves it null.
				String version = System.getProperty( LIZ[13] );
				if( version.compareTo( LIZ[9] ) < 0 )
				{
					try
					{
						certFactory = CertificateFactory.getInstance( LIZ[8], LIZ[7] );
					}
					catch( NoSuchProviderException e )
					{
						certFactory = null;
					}
				}
			}
			catch( SecurityException s )
			{
				certFactory = null;
			}
			synchronized( entries )
			{
				// A null stream or a null password returns without error and leaves the table as
				// it is.
				if( stream == null )
				{
					return;
				}
				if( password == null )
				{
					return;
				}
				// The whole stream is read into memory before PFX parses it.
				byte[] contents = stream.readAllBytes();
				PFX pfx = null;
				try
				{
					pfx = new PFX( contents );
				}
				catch( IOException e )
				{
					throw new IOException( LIZ[10], e );
				}
				// A failed MAC check throws before any entry is added.
				if( !pfx.verifyMac( password ) )
				{
					throw new IOException( LIZ[11] );
				}
				String[] names = null;
				try
				{
					// If friendly names cannot be read, the store is treated as having none, so
					// every key and certificate goes to the anonymous passes below.
					names = pfx.getFriendlyNames( password );
				}
				catch( Exception e )
				{
					names = null;
				}
				PrivateKeyInfo[] privKeys = null;
				PrivateKeyInfo[] key = null;
				PrivateKeyInfo[] subkey = null;
				EncryptedPrivateKeyInfo[] enckey = null;
				EncryptedPrivateKeyInfo[] keys = null;
				// trustedCerts collects certificates found by friendly name, privbags and encbags
				// collect the named plain and shrouded keys, and bags collects the first
				// certificate of each chain built. The later passes use these to skip what is
				// already stored.
				Vector trustedCerts = new Vector();
				Vector bags = new Vector();
				Vector encbags = new Vector();
				Vector privbags = new Vector();
				Certificate[] COcerts = null;
				try
				{
					COcerts = pfx.getCertificates( password );
					privKeys = pfx.getPrivateKeys( password );
					keys = pfx.getShroudedKeys( password );
				}
				catch( Exception e )
				{
					throw new IOException( LIZ[12] + e.getMessage() );
				}
				// For each friendly name, a plain key wins over a shrouded one. A name with no key
				// becomes a CertEntry holding the last certificate listed under that name.
				if( names != null )
				{
					try
					{
						for( int i = 0; i < names.length; i++ )
						{
							key = pfx.getPrivateKeysByFriendlyName( password, names[i] );
							enckey = pfx.getShroudedKeysByFriendlyName( password, names[i] );
							Certificate[] temp = pfx.getCertificatesByFriendlyName(
							        password, names[i] );
							Certificate[] chain = null;
							if( temp != null )
							{
								for( int j = 0; j < temp.length; j++ )
								{
									trustedCerts.add( temp[j] );
								}
							}
							if( key != null )
							{
								for( int j = 0; j < key.length; j++ )
								{
									privbags.add( key[j] );
								}
							}
							if( enckey != null )
							{
								for( int j = 0; j < enckey.length; j++ )
								{
									encbags.add( enckey[j] );
								}
							}
							subkey = null;
							if( ( key != null ) && ( key.length != 0 ) )
							{
								subkey = key;
								PrivateKey reloadedPrivKey = reloadKey( subkey[0] );
								chain = buildChain( reloadedPrivKey, COcerts );
								KeyEntry bagitem = new KeyEntry( this );
								// A named key whose chain cannot be built is still stored as a
								// KeyEntry, just without a chain.
								if( chain != null )
								{
									bagitem.chain = chain.clone();
									bags.add( bagitem.chain[0] );
								}
								KeyProtector crypto = new KeyProtector( password );
								bagitem.protectedKey = crypto.protect( subkey[0] );
								entries.put( names[i].toLowerCase(), bagitem );
							}
							else if( ( enckey != null ) && ( enckey.length != 0 ) )
							{
								EncryptedPrivateKeyInfo shroudedPrivKey = enckey[0];
								PrivateKeyInfo pkey = new PrivateKeyInfo(
								        shroudedPrivKey.decrypt( password ) );
								PrivateKey reloadedPrivKey = reloadKey( pkey );
								Certificate[] coCertList = pfx.getCertificates( password );
								chain = buildChain( reloadedPrivKey, coCertList );
								KeyEntry bagitem = new KeyEntry( this );
								if( chain != null )
								{
									bagitem.chain = chain.clone();
									bags.add( bagitem.chain[0] );
								}
								KeyProtector crypto = new KeyProtector( password );
								bagitem.protectedKey = crypto.protect( reloadedPrivKey );
								entries.put( names[i].toLowerCase(), bagitem );
							}
							else if( ( temp != null ) && ( temp.length != 0 ) )
							{
								CertEntry bagitem = new CertEntry( this );
								bagitem.cert = temp[temp.length - 1];
								entries.put( names[i].toLowerCase(), bagitem );
							}
						}
					}
					catch( Exception e )
					{
						throw new IOException( LIZ[14] + e.getMessage() );
					}
				}
				// Unnamed plain keys are handled in three cases. If no named plain key was seen,
				// all keys are added; if fewer were seen than exist, only keys whose encoding
				// matches no named key are added; otherwise none are added.
				if( ( privKeys != null ) && ( privKeys.length != 0 ) )
				{
					if( privbags.size() == 0 )
					{
						for( int i = 0; i < privKeys.length; i++ )
						{
							try
							{
								PrivateKeyInfo encKey = privKeys[i];
								PrivateKey reloadedPrivKey = reloadKey( encKey );
								Certificate[] chain = null;
								chain = buildChain( reloadedPrivKey, COcerts );
								AnonymousKeyEntry bagitem = new AnonymousKeyEntry( this );
								if( chain == null )
								{
									// An unnamed key with no matching certificate is dropped,
									// because its alias comes from the first certificate of its
									// chain.
									continue;
								}
								else
								{
									bagitem.chain = chain.clone();
									bags.add( bagitem.chain[0] );
								}
								KeyProtector crypto = new KeyProtector( password );
								bagitem.protectedKey = crypto.protect( encKey );
								// Example alias: serial 5, subject CN=A and issuer CN=B give
								// "5cn=acn=b" after lower-casing. Two keys with the same first
								// certificate get the same alias, and the later one replaces the
								// earlier.
								String certDNandIssuerDN = ( (X509Certificate) bagitem.chain[0] )
								        .getSerialNumber().toString()
								        + ( (X509Certificate) bagitem.chain[0] )
								                .getSubjectDN().toString()
								        + ( (X509Certificate) bagitem.chain[0] )
								                .getIssuerDN().toString();
								entries.put( certDNandIssuerDN.toLowerCase(), bagitem );
							}
							catch( Exception e )
							{
								throw new IOException( e.getMessage() );
							}
						}
					}
					else if( privbags.size() < privKeys.length )
					{
						// keys without a friendly name are those not already stored above
						Vector remainingKeys = new Vector();
						for( int i = 0; i < privKeys.length; i++ )
						{
							remainingKeys.add( privKeys[i] );
						}
						for( Enumeration e = privbags.elements(); e.hasMoreElements(); )
						{
							PrivateKey thisBag = (PrivateKey) e.nextElement();
							for( int k = 0; k < remainingKeys.size(); k++ )
							{
								PrivateKey thisKey = (PrivateKey) remainingKeys
								        .elementAt( k );
								if( bytesEqual( thisBag.getEncoded(), thisKey.getEncoded() ) )
								{
									remainingKeys.remove( k );
									// After a match, the index jumps to the end, so each named key
									// removes at most one remaining key.
									k = remainingKeys.size();
								}
							}
						}
						if( remainingKeys.size() != 0 )
						{
							for( int j = 0; j < remainingKeys.size(); j++ )
							{
								try
								{
									PrivateKey encKey = (PrivateKey) remainingKeys
									        .elementAt( j );
									PrivateKey reloadedPrivKey = reloadKey( encKey );
									Certificate[] chain = null;
									chain = buildChain( reloadedPrivKey, COcerts );
									AnonymousKeyEntry bagitem = new AnonymousKeyEntry( this );
									if( chain == null )
									{
										continue;
									}
									else
									{
										bagitem.chain = chain.clone();
										bags.add( bagitem.chain[0] );
									}
									KeyProtector crypto = new KeyProtector( password );
									bagitem.protectedKey = crypto.protect( reloadedPrivKey );
									String certDNandIssuerDN = ( (X509Certificate) bagitem.chain[0] )
									        .getSerialNumber().toString()
									        + ( (X509Certificate) bagitem.chain[0] )
									                .getSubjectDN().toString()
									        + ( (X509Certificate) bagitem.chain[0] )
									                .getIssuerDN().toString();
									entries.put( certDNandIssuerDN.toLowerCase(),
									        bagitem );
								}
								catch( Exception e )
								{
									throw new IOException( e.getMessage() );
								}
							}
						}
					}
				}
				// Shrouded keys go through the same three cases as plain keys. They are compared
				// by EncryptedPrivateKeyInfo encoding, and each remaining key is decrypted with
				// the store password.
				if( ( keys != null ) && ( keys.length != 0 ) )
				{
					if( encbags.size() == 0 )
					{
						for( int i = 0; i < keys.length; i++ )
						{
							try
							{
								PrivateKeyInfo shroudedPrivKey = new PrivateKeyInfo( keys[i]
								        .decrypt( password ) );
								PrivateKey reloadedPrivKey = reloadKey( shroudedPrivKey );
								Certificate[] chain = null;
								chain = buildChain( reloadedPrivKey, COcerts );
								AnonymousKeyEntry bagitem = new AnonymousKeyEntry( this );
								if( chain == null )
								{
									continue;
								}
								else
								{
									bagitem.chain = chain.clone();
									bags.add( bagitem.chain[0] );
								}
								KeyProtector crypto = new KeyProtector( password );
								bagitem.protectedKey = crypto.protect( shroudedPrivKey );
								String certDNandIssuerDN = ( (X509Certificate) bagitem.chain[0] )
								        .getSerialNumber().toString()
								        + ( (X509Certificate) bagitem.chain[0] )
								                .getSubjectDN().toString()
								        + ( (X509Certificate) bagitem.chain[0] )
								                .getIssuerDN().toString();
								entries.put( certDNandIssuerDN.toLowerCase(), bagitem );
							}
							catch( Exception e )
							{
								throw new IOException( e.getMessage() );
							}
						}
					}
					else if( encbags.size() < keys.length )
					{
						Vector remainingKeys = new Vector();
						for( int i = 0; i < keys.length; i++ )
						{
							remainingKeys.add( keys[i] );
						}
						for( Enumeration e = encbags.elements(); e.hasMoreElements(); )
						{
							EncryptedPrivateKeyInfo thisCert = (EncryptedPrivateKeyInfo) e
							        .nextElement();
							for( int k = 0; k < remainingKeys.size(); k++ )
							{
								EncryptedPrivateKeyInfo thisKey = (EncryptedPrivateKeyInfo) remainingKeys
								        .elementAt( k );
								if( bytesEqual( thisCert.encode(), thisKey.encode() ) )
								{
									remainingKeys.remove( k );
									k = remainingKeys.size();
								}
							}
						}
						if( remainingKeys.size() != 0 )
						{
							for( int j = 0; j < remainingKeys.size(); j++ )
							{
								try
								{
									PrivateKeyInfo encKey = new PrivateKeyInfo(
									        ( ( (EncryptedPrivateKeyInfo) remainingKeys
									                .elementAt( j ) ).decrypt( password ) ) );
									PrivateKey reloadedPrivKey = reloadKey( encKey );
									Certificate[] chain = null;
									chain = buildChain( reloadedPrivKey, COcerts );
									AnonymousKeyEntry bagitem = new AnonymousKeyEntry( this );
									if( chain == null )
									{
										continue;
									}
									else
									{
										bagitem.chain = chain.clone();
										bags.add( bagitem.chain[0] );
									}
									KeyProtector crypto = new KeyProtector( password );
									bagitem.protectedKey = crypto.protect( reloadedPrivKey );
									String certDNandIssuerDN = ( (X509Certificate) bagitem.chain[0] )
									        .getSerialNumber().toString()
									        + ( (X509Certificate) bagitem.chain[0] )
									                .getSubjectDN().toString()
									        + ( (X509Certificate) bagitem.chain[0] )
									                .getIssuerDN().toString();
									entries.put( certDNandIssuerDN.toLowerCase(),
									        bagitem );
								}
								catch( Exception e )
								{
									throw new IOException( e.getMessage() );
								}
							}
						}
					}
				}
				// If the PFX holds no certificates, loading ends here.
				if( ( COcerts == null ) || ( COcerts.length == 0 ) )
				{
					return;
				}
				// If nothing was found by friendly name and no chain was built, every certificate
				// becomes an anonymous certificate entry.
				if( ( trustedCerts.size() == 0 ) && ( bags.size() == 0 ) )
				{
					for( int i = 0; i < COcerts.length; i++ )
					{
						try
						{
							AnonymousCertEntry bagitem = new AnonymousCertEntry( this );
							bagitem.cert = COcerts[i];
							String certDNandIssuerDN = ( (X509Certificate) bagitem.cert )
							        .getSerialNumber().toString()
							        + ( (X509Certificate) bagitem.cert ).getSubjectDN()
							                .toString()
							        + ( (X509Certificate) bagitem.cert ).getIssuerDN()
							                .toString();
							entries.put( certDNandIssuerDN.toLowerCase(), bagitem );
						}
						catch( Exception e )
						{
							throw new IOException( e.getMessage() );
						}
					}
				}
				else if( trustedCerts.size() < COcerts.length )
				{
					Vector remainingCerts = new Vector();
					for( int i = 0; i < COcerts.length; i++ )
					{
						remainingCerts.add( COcerts[i] );
					}
					for( Enumeration e = trustedCerts.elements(); e.hasMoreElements(); )
					{
						Certificate thisCert = (Certificate) e.nextElement();
						for( int k = 0; k < remainingCerts.size(); k++ )
						{
							Certificate thisObj = (Certificate) remainingCerts
							        .elementAt( k );
							// The serial number comparison is a quick filter before the full
							// encodings are compared.
							if( ( (X509Certificate) thisCert ).getSerialNumber()
							        .compareTo(
							                ( (X509Certificate) thisObj )
							                        .getSerialNumber() ) == 0 )
							{
								if( bytesEqual( thisCert.getEncoded(),
								        ( (X509Certificate) thisObj ).getEncoded() ) )
								{
									remainingCerts.remove( k );
								}
							}
						}
					}
					if( bags.size() != 0 )
					{
						for( Enumeration e = bags.elements(); e.hasMoreElements(); )
						{
							Certificate thisCert = (Certificate) e.nextElement();
							for( int k = 0; k < remainingCerts.size(); k++ )
							{
								Certificate thisObj = (Certificate) remainingCerts
								        .elementAt( k );
								if( ( (X509Certificate) thisCert ).getSerialNumber()
								        .compareTo(
								                ( (X509Certificate) thisObj )
								                        .getSerialNumber() ) == 0 )
								{
									if( bytesEqual( thisCert.getEncoded(),
									        ( (X509Certificate) thisObj ).getEncoded() ) )
									{
										remainingCerts.remove( k );
									}
								}
							}
						}
					}
					if( remainingCerts.size() != 0 )
					{
						for( int j = 0; j < remainingCerts.size(); j++ )
						{
							AnonymousCertEntry bagitem = new AnonymousCertEntry( this );
							bagitem.cert = (Certificate) remainingCerts.elementAt( j );
							String certDNandIssuerDN = ( (X509Certificate) bagitem.cert )
							        .getSerialNumber().toString()
							        + ( (X509Certificate) bagitem.cert ).getSubjectDN()
							                .toString()
							        + ( (X509Certificate) bagitem.cert ).getIssuerDN()
							                .toString();
							entries.put( certDNandIssuerDN.toLowerCase(), bagitem );
						}
					}
				}
				return;
			}
		}
		catch( Exception e )
		{
			// checked exceptions from the PFX library pass through unchanged, even undeclared ones
			throw PKCS12KeyStoreS.<RuntimeException> sneakyThrow( e );
		}
	}

	/**
	 * The cast to T is erased at run time, so the same Throwable is thrown unchanged while Java's
	 * type checking sees only T. The RuntimeException return type lets callers write throw before
	 * the call.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Rebuilds the key from its PKCS #8 encoding with a KeyFactory for the key's own algorithm,
	 * taken from the IBMJCE provider. This turns key objects from the PFX library into provider
	 * keys before buildChain signs with them.
	 */
	private PrivateKey reloadKey( PrivateKey privateKey ) throws Exception
	{
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec( privateKey.getEncoded() );
		KeyFactory rsaKeyFac = KeyFactory
		        .getInstance( privateKey.getAlgorithm(), IBMJCE.getInstance() );
		return rsaKeyFac.generatePrivate( keySpec );
	}

	/**
	 * Compares the lengths first and then each byte in turn, returning false at the first
	 * difference.
	 */
	private boolean bytesEqual( byte[] first, byte[] second )
	{
		if( first.length != second.length )
		{
			return false;
		}
		else
		{
			for( int i = 0; i < first.length; i++ )
			{
				if( first[i] != second[i] )
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns null when no certificate in COcerts verifies a signature made with privatekey.
	 * Otherwise it returns that certificate alone if it is self-signed, or that certificate
	 * followed by its issuers found by subject name.
	 */
	private Certificate[] buildChain( PrivateKey privatekey, Certificate[] COcerts )
	        throws Exception
	{
		boolean cancelled = false;
		int ssoIndex = 0;
		Certificate lastHope = null;
		Signature verifier = null;
		byte[] signedChallenge = new byte[0];
		String algorithmStr = privatekey.getAlgorithm();
		// find the certificate whose public key matches the private key
		while( ( !cancelled ) && ( ssoIndex < COcerts.length ) )
		{
			// The Signature algorithm is chosen by the key's algorithm name, and two of the names
			// share LIZ[0]. If none of the four names match, verifier stays null, the call below
			// throws inside the try, and no certificate matches.
			if( algorithmStr.equalsIgnoreCase( LIZ[1] ) )
			{
				verifier = Signature.getInstance( LIZ[0], IBMJCE.getInstance() );
			}
			else if( algorithmStr.equalsIgnoreCase( LIZ[2] ) )
			{
				verifier = Signature.getInstance( LIZ[0], IBMJCE.getInstance() );
			}
			else if( algorithmStr.equalsIgnoreCase( LIZ[3] ) )
			{
				verifier = Signature.getInstance( LIZ[4], IBMJCE.getInstance() );
			}
			else if( algorithmStr.equalsIgnoreCase( LIZ[5] ) )
			{
				verifier = Signature.getInstance( LIZ[6], IBMJCE.getInstance() );
			}
			// An exception for one candidate is ignored, and the next certificate is tried.
			try
			{
				verifier.initSign( privatekey );
				verifier.update( challenge );
				signedChallenge = verifier.sign();
				verifier.initVerify( COcerts[ssoIndex].getPublicKey() );
				verifier.update( challenge );
				if( verifier.verify( signedChallenge ) )
				{
					cancelled = true;
					lastHope = COcerts[ssoIndex];
				}
			}
			catch( Exception e )
			{
			}
			ssoIndex++;
		}
		if( !cancelled )
		{
			return null;
		}
		try
		{
			// Verification with the certificate's own public key succeeds only for a self-signed
			// certificate, which then forms a one-element chain.
			lastHope.verify( lastHope.getPublicKey() );
			return new Certificate[]
			{ lastHope };
		}

		catch( Exception e )
		{
		}
		// not self-signed: follow issuers upward until a self-signed certificate is reached
		int boolsoFlagsa = 0;
		boolean selfSigned = false;
		Certificate theAboveList = lastHope;
		Vector theBelowList = new Vector();
		theBelowList.addElement( lastHope );
		Principal theAboveIssuer = ( ( X509Certificate) theAboveList ).getIssuerDN();
		// Each time a certificate's subject equals the current issuer, it is appended and the scan
		// restarts at index 0 (set to -1, then incremented). Matching is by name only; no
		// signature is checked in this walk. Example: a leaf issued by B, B issued by R and R
		// issued by itself give leaf, B, R. The walk stops at a self-issued certificate or after a
		// full pass with no match.
		while( ( !selfSigned ) && ( boolsoFlagsa < COcerts.length ) )
		{
			Principal theBelowSubject = ( ( X509Certificate ) COcerts[boolsoFlagsa] ).getSubjectDN();
			if( theBelowSubject.equals( theAboveIssuer ) )
			{
				// Stops the walk when the matched certificate is already listed, such as a
				// self-issued leaf whose own signature did not verify.
				if( ( !theBelowList.isEmpty() ) && ( theBelowList.contains( COcerts[boolsoFlagsa] ) ) )
				{
					break;
				}
				theBelowList.addElement( COcerts[boolsoFlagsa] );
				theAboveIssuer = ( (X509Certificate) COcerts[boolsoFlagsa] )
				        .getIssuerDN();
				if( theBelowSubject.equals( theAboveIssuer ) )
				{
					selfSigned = true;
				}
				boolsoFlagsa = -1;
			}
			boolsoFlagsa++;
		}
		Certificate[] chain = new Certificate[theBelowList.size()];
		for( int i = 0; i < chain.length; i++ )
		{
			chain[i] = (Certificate) theBelowList.elementAt( i );
		}
		theBelowList.removeAllElements();
		return chain;
	}

	/**
	 * Returns true when each certificate's issuer equals the next certificate's subject and no
	 * certificate appears twice. Duplicates are found by comparing the HashSet size with the array
	 * length: for [A, B, A], size 2 against length 3 gives false.
	 */
	private boolean isChainConsistent( Certificate[] chain )
	{
		for( int i = 0; i < chain.length - 1; i++ )
		{
			X500Principal correspondingSubject = ( ( X509Certificate ) chain[i] ).getIssuerX500Principal();
			X500Principal correspondingIssuer = ( ( X509Certificate ) chain[i+1] ).getSubjectX500Principal();
			if( ! correspondingSubject.equals( correspondingIssuer ) )
				return false;
		}
		Set<Certificate>certSet = new HashSet<Certificate>( Arrays.asList( chain ) );
		return ( certSet.size() == chain.length );
	}
}

/*
 * Stand-in for the PKCS#12 PFX class of the IBM security library, which is not available here. It hands on
 * to BouncyCastle's PKCS#12 classes: keys and certificates are gathered with their friendly names and local
 * key ids, then protected with a PKCS#12 PBE algorithm and an HMAC-SHA1 MAC; a PFX read back gives them out.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PFX {

    private static final Provider BC = new BouncyCastleProvider();

    private static final Map<String, ASN1ObjectIdentifier> PBE_ALGORITHMS = Map.of(
            "PBEWithSHA1AndDESede", PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
            "PBEWithSHA1AndRC2_40", PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC);

    /** A key or certificate with its friendly name (or null) and local key id. */
    private static final class Item {
        final Object value;
        final String name;
        final byte[] localKeyId;

        Item(Object value, String name, byte[] localKeyId) {
            this.value = value;
            this.name = name;
            this.localKeyId = localKeyId;
        }
    }

    private final List<Item> keys = new ArrayList<>();
    private final List<Item> certificates = new ArrayList<>();
    private PKCS12PfxPdu pdu;
    private char[] readPassword;

    public PFX() {
    }

    public PFX(byte[] encoded) throws IOException {
        pdu = new PKCS12PfxPdu(encoded);
    }

    public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId) {
        keys.add(new Item(key, friendlyName, localKeyId));
    }

    public void addCertificate(Certificate certificate, String friendlyName, byte[] localKeyId) {
        certificates.add(new Item(certificate, friendlyName, localKeyId));
    }

    private static PKCS12SafeBag bag(PKCS12SafeBagBuilder builder, Item item) throws IOException {
        if (item.name != null) {
            builder.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(item.name));
        }
        if (item.localKeyId != null) {
            builder.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, new DEROctetString(item.localKeyId));
        }
        return builder.build();
    }

    /** Protects what was added: shrouded keys and encrypted certificates by the PBE algorithm, and a MAC. */
    public void protect(String algorithm, char[] password) throws Exception {
        ASN1ObjectIdentifier oid = PBE_ALGORITHMS.get(algorithm);
        if (oid == null) {
            throw new NoSuchAlgorithmException("Unsupported PKCS#12 protection algorithm: " + algorithm);
        }
        OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(oid).setProvider(BC).build(password);
        PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
        for (Item key : keys) {
            builder.addData(bag(new JcaPKCS12SafeBagBuilder((PrivateKey) key.value, encryptor), key));
        }
        List<PKCS12SafeBag> certBags = new ArrayList<>();
        for (Item cert : certificates) {
            certBags.add(bag(new JcaPKCS12SafeBagBuilder((X509Certificate) cert.value), cert));
        }
        builder.addEncryptedData(encryptor, certBags.toArray(new PKCS12SafeBag[0]));
        pdu = builder.build(new JcePKCS12MacCalculatorBuilder().setProvider(BC), password);
    }

    public void encode(OutputStream out) throws IOException {
        out.write(pdu.getEncoded());
    }

    public boolean verifyMac(char[] password) throws Exception {
        return !pdu.hasMac() || pdu.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), password);
    }

    /** Reads the bags of the PFX once, with the password. */
    private void read(char[] password) throws Exception {
        if (readPassword != null && Arrays.equals(readPassword, password)) {
            return;
        }
        keys.clear();
        certificates.clear();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (ContentInfo info : pdu.getContentInfos()) {
            PKCS12SafeBagFactory bags = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                ? new PKCS12SafeBagFactory(info, new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password))
                : new PKCS12SafeBagFactory(info);
            for (PKCS12SafeBag bag : bags.getSafeBags()) {
                String name = null;
                byte[] localKeyId = null;
                for (Attribute attribute : bag.getAttributes() == null ? new Attribute[0] : bag.getAttributes()) {
                    if (attribute.getAttrType().equals(PKCS12SafeBag.friendlyNameAttribute)) {
                        name = ((DERBMPString) attribute.getAttributeValues()[0]).getString();
                    } else if (attribute.getAttrType().equals(PKCS12SafeBag.localKeyIdAttribute)) {
                        localKeyId = ((DEROctetString) attribute.getAttributeValues()[0]).getOctets();
                    }
                }
                Object value = bag.getBagValue();
                if (bag.getType().equals(PKCSObjectIdentifiers.certBag)) {
                    byte[] der = ((X509CertificateHolder) value).getEncoded();
                    certificates.add(new Item(factory.generateCertificate(new ByteArrayInputStream(der)), name, localKeyId));
                } else if (bag.getType().equals(PKCSObjectIdentifiers.keyBag)) {
                    byte[] der = ((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) value).getEncoded();
                    keys.add(new Item(new PrivateKeyInfo(der), name, localKeyId));
                } else if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
                    byte[] der = ((PKCS8EncryptedPrivateKeyInfo) value).getEncoded();
                    keys.add(new Item(new EncryptedPrivateKeyInfo(der), name, localKeyId));
                }
            }
        }
        readPassword = password.clone();
    }

    private <T> List<T> select(char[] password, Class<T> type, List<Item> items, String name, boolean byName)
        throws Exception {
        read(password);
        List<T> out = new ArrayList<>();
        for (Item item : items) {
            if (type.isInstance(item.value) && (!byName || name.equals(item.name))) {
                out.add(type.cast(item.value));
            }
        }
        return out;
    }

    public String[] getFriendlyNames(char[] password) throws Exception {
        read(password);
        Set<String> names = new LinkedHashSet<>();
        for (List<Item> items : List.of(keys, certificates)) {
            for (Item item : items) {
                if (item.name != null) {
                    names.add(item.name);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    public Certificate[] getCertificates(char[] password) throws Exception {
        return select(password, Certificate.class, certificates, null, false).toArray(new Certificate[0]);
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password) throws Exception {
        return select(password, PrivateKeyInfo.class, keys, null, false).toArray(new PrivateKeyInfo[0]);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws Exception {
        return select(password, EncryptedPrivateKeyInfo.class, keys, null, false).toArray(new EncryptedPrivateKeyInfo[0]);
    }

    public Certificate[] getCertificatesByFriendlyName(char[] password, String name) throws Exception {
        return select(password, Certificate.class, certificates, name, true).toArray(new Certificate[0]);
    }

    public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String name) throws Exception {
        return select(password, PrivateKeyInfo.class, keys, name, true).toArray(new PrivateKeyInfo[0]);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String name) throws Exception {
        return select(password, EncryptedPrivateKeyInfo.class, keys, name, true)
            .toArray(new EncryptedPrivateKeyInfo[0]);
    }
}

/*
 * Maps CMS AlgorithmIDs to JCA engines by OID and hands out configured digests, signatures,
 * ciphers, key generators and key agreements, computing a few algorithms itself. A static default
 * instance, replaceable through setSecurityProvider, serves every caller that has no provider of
 * its own. Each instance keeps one lazily created SecureRandom for all engine initialization.
 * Signing over signed attributes goes through a JCA Signature, while signing a bare digest builds
 * PKCS#1, EMSA-PSS and DSA by hand on raw RSA and BigInteger arithmetic. SHAKE digests come from
 * an inner sponge implementation, and AEAD parameter specs can carry a separately transmitted mac.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import iaik.x509.PublicKeyInfo;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.EdECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The one place where CMS and S/MIME ask for cryptography. Everything is done through JCA with the
 * installed providers; AES-CCM alone comes from BouncyCastle's provider. Subclasses (the EC
 * providers) add EC key agreement and may prefer their own JCA providers.
 */
public class SecurityProvider {

    // modes of getSignature (as the EC providers use them)
    protected static final int SIGNATURE_SIGN = 1;
    /**
     * getSignature initializes for signing with 1 and for verifying with 2; any other mode value
     * returns the engine uninitialized.
     */
    protected static final int SIGNATURE_VERIFY = 2;

    /**
     * For OIDs under this prefix, the last arc encodes both the mode (arc % 20) and the key size
     * (arc / 20); aesMode and generateKey depend on this.
     */
    private static final String AES = "2.16.840.1.101.3.4.1.";
    /**
     * In keyType, arcs under this prefix up to 8 mean DSA, up to 12 mean EC, and any higher arc
     * means RSA.
     */
    private static final String SIG = "2.16.840.1.101.3.4.3.";
    private static final String CHACHA20_POLY1305 = "1.2.840.113549.1.9.16.3.18";

    /**
     * Shared by every caller that passes no provider, including RecipientInfo.provider().
     */
    private static SecurityProvider securityProvider_ = new SecurityProvider();
    /**
     * Created on first use by ccmProvider and shared by all instances.
     */
    private static Provider ccmProvider_;
    private SecureRandom random_;

    /** Returns the default SecurityProvider (a plain SecurityProvider until another is set). */
    public static SecurityProvider getSecurityProvider() {
        return securityProvider_;
    }

    /** Installs the default SecurityProvider used where no other one is given. */
    public static void setSecurityProvider(SecurityProvider provider) {
        securityProvider_ = (provider == null) ? new SecurityProvider() : provider;
    }

    public SecureRandom getSecureRandom() {
        // Lazily created without synchronization; the same instance then seeds every signature,
        // cipher, key generator and key agreement this provider initializes.
        if (random_ == null) {
            random_ = new SecureRandom();
        }
        return random_;
    }

    // ---- algorithm groups (content encryption), used by AuthEnvelopedDataStream ----

    /** ChaCha20-Poly1305. */
    static boolean isChaCha20Poly1305(AlgorithmID alg) {
        return CHACHA20_POLY1305.equals(oid(alg));
    }

    /** AES-CCM: the block cipher mode that needs the content length in advance. */
    static boolean isCcm(AlgorithmID alg) {
        return aesMode(alg) == 7;
    }

    /** AES-GCM. */
    static boolean isGcm(AlgorithmID alg) {
        return aesMode(alg) == 6;
    }

    /** Plain CBC block ciphers (AES-CBC, DES-EDE3-CBC). */
    static boolean isCbc(AlgorithmID alg) {
        // CBC is either AES mode arc 2 or the single DES-EDE3-CBC OID that transformation also
        // maps to DESede/CBC.
        return aesMode(alg) == 2 || "1.2.840.113549.3.7".equals(oid(alg));
    }

    private static String oid(AlgorithmID alg) {
        // A null algorithm becomes the empty string, so every prefix and equality test on it just
        // fails.
        return alg == null ? "" : alg.getAlgorithm().getID();
    }

    /** The AES mode arc (1 ECB, 2 CBC, 5 wrap, 6 GCM, 7 CCM, 8 wrap-pad) or -1. */
    private static int aesMode(AlgorithmID alg) {
        String oid = oid(alg);
        // Example: arc 42 gives 42 % 20 = 2 (CBC), and arc 46 gives 6 (GCM); any OID outside the
        // AES prefix gives -1.
        return oid.startsWith(AES) ? Integer.parseInt(oid.substring(AES.length())) % 20 : -1;
    }

    // ---- digests ----

    public MessageDigest getMessageDigest(AlgorithmID alg) throws NoSuchAlgorithmException {
        String oid = oid(alg);
        if (oid.startsWith("2.16.840.1.101.3.4.2.")) {
            // Index 21 is the length of the digest prefix, so n is the final arc.
            int n = Integer.parseInt(oid.substring(21));
            if (n == 11 || n == 12 || n == 17 || n == 18) {
                // SHAKE128 / SHAKE256 (the -LEN forms carry the output length)
                int len = Utils.getShakeOutputLen(alg);
                // Odd arcs select SHAKE128 (block 168 bytes, default output 32), even arcs
                // SHAKE256 (block 136, default 64); a non-negative length from the -LEN form
                // overrides the default.
                return new Shake(n % 2 == 1 ? "SHAKE128" : "SHAKE256", n % 2 == 1 ? 168 : 136,
                    len >= 0 ? len : (n % 2 == 1 ? 32 : 64));
            }
        }
        try {
            // The JCA implementation name is tried first; if no provider knows it, the dotted OID
            // string itself is tried as the algorithm name.
            return getMessageDigest(alg.getImplementationName());
        } catch (NoSuchAlgorithmException ex) {
            return MessageDigest.getInstance(oid);
        }
    }

    public MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm);
    }

    public byte[] getHash(AlgorithmID alg, byte[] data) throws NoSuchAlgorithmException {
        return getMessageDigest(alg).digest(data);
    }

    /** An OutputStream that digests what is written to it and hands it on to out. */
    public OutputStreamHashEngine getOutputStreamHashEngine(AlgorithmID alg, OutputStream out)
            throws NoSuchAlgorithmException {
        // The same MessageDigest is shared by the stream and both getHash methods, so every byte
        // written through the stream is counted in the hash.
        final MessageDigest md = getMessageDigest(alg);
        final DigestOutputStream os = new DigestOutputStream(out, md);
        return new OutputStreamHashEngine() {
            public OutputStream getOutputStream() {
                return os;
            }

            public byte[] getHash() {
                // digest() resets md, so a second call covers only the data written after the
                // first.
                return md.digest();
            }

            public byte[] getHash(int len) throws DigestException {
                byte[] hash = new byte[len];
                // The Shake digest fills any requested length; fixed-length JDK digests throw
                // DigestException when len is below their digest length.
                md.digest(hash, 0, len);
                return hash;
            }
        };
    }

    public MaskGenerationAlgorithm getMaskGenerationAlgorithm(AlgorithmID alg) throws NoSuchAlgorithmException {
        // Only the MGF1 OID is accepted; the returned object carries no hash, which is chosen
        // elsewhere.
        if (!"1.2.840.113549.1.1.8".equals(oid(alg))) {
            throw new NoSuchAlgorithmException("Mask generation algorithm " + alg.getName() + " not supported!");
        }
        return new MaskGenerationAlgorithm();
    }

    public AlgorithmParameters getAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
        // The CMS name RSAES-OAEP is translated to the JCA name OAEP; other names pass through
        // unchanged.
        return AlgorithmParameters.getInstance("RSAES-OAEP".equalsIgnoreCase(algorithm) ? "OAEP" : algorithm);
    }

    /** The JCA SecretKeyFactory; where none is installed, one that takes SecretKeySpecs as they are. */
    public SecretKeyFactory getSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        try {
            return SecretKeyFactory.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            // SecretKeyFactory's constructor is protected, so an empty anonymous subclass wraps
            // the pass-through spi.
            return new SecretKeyFactory(new RawKeyFactory(), null, algorithm) { };
        }
    }

    // ---- signatures ----

    public Signature getSignature(String algorithm, int mode, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        return getSignature(algorithm, mode, key, (AlgorithmParameterSpec) null);
    }

    public Signature getSignature(String algorithm, int mode, Key key, AlgorithmParameterSpec paramSpec)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // A fresh engine per call, so returned Signatures are never shared between callers.
        Signature sig = Signature.getInstance(algorithm);
        if (mode == SIGNATURE_SIGN) {
            sig.initSign((PrivateKey) key, getSecureRandom());
        } else if (mode == SIGNATURE_VERIFY) {
            sig.initVerify((PublicKey) key);
        }
        if (paramSpec != null) {
            // Parameters are applied after initialization; a spec the engine rejects becomes an
            // unchecked IllegalArgumentException.
            setSignatureParameters(sig, paramSpec);
        }
        return sig;
    }

    public Signature getSignature(AlgorithmID algorithm, int mode, Key key, AlgorithmParameterSpec paramSpec)
            throws InvalidKeyException, NoSuchAlgorithmException {
        return getSignature(algorithm.getImplementationName(), mode, key, paramSpec);
    }

    /** Sets the parameters (e.g. RSA-PSS) of an initialized Signature engine. */
    public static void setSignatureParameters(Signature signature, AlgorithmParameterSpec paramSpec) {
        try {
            signature.setParameter(paramSpec);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new IllegalArgumentException("Cannot set signature parameters: " + ex.getMessage(), ex);
        }
    }

    /**
     * Signs the DER encoded signed attributes (or, for EdDSA without signed attributes, the content
     * itself).
     */
    public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
            AlgorithmID digestAlgorithm, PrivateKey privateKey, byte[] signedAttributes)
            throws GeneralSecurityException {
        // pssSignParameters may write PSS parameters into the caller's signatureAlgorithm as a
        // side effect; for non-PSS algorithms it yields null and no parameters are set.
        Signature sig = getSignature(signatureName(signatureAlgorithm, digestAlgorithm), SIGNATURE_SIGN, privateKey,
            pssSignParameters(signatureAlgorithm, digestAlgorithm, privateKey));
        sig.update(signedAttributes);
        return sig.sign();
    }

    public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
            PublicKey publicKey, byte[] signedAttributes, byte[] signatureValue) throws CMSSignatureException {
        try {
            Signature sig = getSignature(signatureName(signatureAlgorithm, digestAlgorithm), SIGNATURE_VERIFY,
                publicKey, pssParameters(signatureAlgorithm, digestAlgorithm, publicKey));
            sig.update(signedAttributes);
            return sig.verify(signatureValue);
        } catch (Exception ex) {
            // Every failure, including unknown algorithms and wrong key types, is reported as
            // CMSSignatureException rather than returned as false.
            throw new CMSSignatureException("Cannot verify signature: " + ex.toString());
        }
    }

    /**
     * Signs the content digest (no signed attributes). For Ed25519/Ed448 the given bytes are the
     * content itself, which EdDSA signs as is.
     */
    public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
            PrivateKey privateKey, byte[] digest) throws GeneralSecurityException {
        String type = keyType(signatureAlgorithm);
        if ("RSA".equals(type)) {
            // Classic RSA signing: the DER DigestInfo is put through PKCS1Padding with the private
            // key.
            return rsa(Cipher.ENCRYPT_MODE, "PKCS1Padding", privateKey, digestInfo(digestAlgorithm, digest));
        } else if ("PSS".equals(type)) {
            PSSParameterSpec spec = pssSignParameters(signatureAlgorithm, digestAlgorithm, privateKey);
            // Worked numbers for a 2048-bit key and 32-byte digest and salt: emBits 2047, emLen
            // 256. The marker 1 goes to byte 190, the salt to bytes 191–222, the mask covers the
            // first 223 bytes, H fills 223–254, and 0xBC goes to byte 255.
            int emBits = getKeyLength(privateKey) - 1;
            int emLen = (emBits + 7) / 8;
            int hLen = digest.length;
            byte[] salt = new byte[spec.getSaltLength()];
            getSecureRandom().nextBytes(salt);
            byte[] h = pssHash(spec, digest, salt);
            byte[] em = new byte[emLen];
            em[emLen - hLen - salt.length - 2] = 1;
            System.arraycopy(salt, 0, em, emLen - hLen - salt.length - 1, salt.length);
            mgf1Mask(spec, h, em, emLen - hLen - 1);
            // 8 * emLen - emBits is 1 for a 2048-bit key, so the mask 0x7F clears the top bit and
            // keeps the encoded value below the modulus.
            em[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
            System.arraycopy(h, 0, em, emLen - hLen - 1, hLen);
            em[emLen - 1] = (byte) 0xBC;
            // NoPadding applies the raw RSA private key operation to the finished encoded message.
            return rsa(Cipher.ENCRYPT_MODE, "NoPadding", privateKey, em);
        } else if ("DSA".equals(type)) {
            DSAParams p = ((DSAKey) privateKey).getParams();
            BigInteger q = p.getQ();
            BigInteger z = dsaHash(digest, q);
            BigInteger r, s;
            // r = (g^k mod p) mod q and s = k^-1 (z + x r) mod q; a fresh k in [1, q-1] is drawn
            // until both r and s are nonzero.
            do {
                BigInteger k;
                do {
                    k = new BigInteger(q.bitLength(), getSecureRandom());
                } while (k.signum() == 0 || k.compareTo(q) >= 0);
                r = p.getG().modPow(k, p.getP()).mod(q);
                s = k.modInverse(q).multiply(z.add(((DSAPrivateKey) privateKey).getX().multiply(r))).mod(q);
            } while (r.signum() == 0 || s.signum() == 0);
            SEQUENCE seq = new SEQUENCE();
            seq.addComponent(new INTEGER(r));
            seq.addComponent(new INTEGER(s));
            // The signature is the DER SEQUENCE of the two INTEGERs, the form the verify branch
            // decodes.
            return DerCoder.encode(seq);
        }
        // EC and EdDSA fall through to a JCA engine fed with the digest; any other type fails in
        // hashSignatureName.
        Signature sig = getSignature(hashSignatureName(type, signatureAlgorithm), SIGNATURE_SIGN, privateKey, null);
        sig.update(digest);
        return sig.sign();
    }

    public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
            PublicKey publicKey, byte[] digest, byte[] signatureValue) throws CMSSignatureException {
        try {
            String type = keyType(signatureAlgorithm);
            if ("RSA".equals(type)) {
                ASN1Object info = DerCoder.decode(rsa(Cipher.DECRYPT_MODE, "PKCS1Padding", publicKey, signatureValue));
                // Valid only if the recovered DigestInfo names the same digest OID and holds
                // exactly the given digest bytes.
                return digestAlgorithm.getAlgorithm().equals(info.getComponentAt(0).getComponentAt(0))
                    && Arrays.equals(digest, (byte[]) info.getComponentAt(1).getValue());
            } else if ("PSS".equals(type)) {
                PSSParameterSpec spec = pssParameters(signatureAlgorithm, digestAlgorithm, publicKey);
                int emBits = getKeyLength(publicKey) - 1;
                int emLen = (emBits + 7) / 8;
                int hLen = digest.length;
                byte[] em = rsa(Cipher.DECRYPT_MODE, "NoPadding", publicKey, signatureValue);
                // The raw RSA output is modulus-sized; only the last emLen bytes form the encoded
                // message, which drops a leading byte when emBits is a multiple of 8.
                em = Arrays.copyOfRange(em, em.length - emLen, em.length);
                int dbLen = emLen - hLen - 1;
                int sLen = spec.getSaltLength();
                // Rejects a wrong trailer byte, set bits above emBits, or a data block too short
                // to hold the salt plus the 0x01 marker.
                if (em[emLen - 1] != (byte) 0xBC || ((em[0] & 0xFF) >>> (8 - (8 * emLen - emBits))) != 0
                        || dbLen < sLen + 1) {
                    return false;
                }
                byte[] h = Arrays.copyOfRange(em, dbLen, dbLen + hLen);
                // Unmasks the data block in place with MGF1(H), reversing the signing step, and
                // clears the top bits again.
                mgf1Mask(spec, h, em, dbLen);
                em[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
                // Everything before the 0x01 marker must be zero padding; for a 2048-bit key with
                // a 32-byte hash and salt that is bytes 0–189.
                for (int i = 0; i < dbLen - sLen - 1; i++) {
                    if (em[i] != 0) {
                        return false;
                    }
                }
                // The salt is taken from the block's last sLen bytes, and H is recomputed from it
                // and the digest for comparison.
                return em[dbLen - sLen - 1] == 1
                    && Arrays.equals(h, pssHash(spec, digest, Arrays.copyOfRange(em, dbLen - sLen, dbLen)));
            } else if ("DSA".equals(type)) {
                DSAParams p = ((DSAKey) publicKey).getParams();
                BigInteger q = p.getQ();
                ASN1Object seq = DerCoder.decode(signatureValue);
                BigInteger r = (BigInteger) seq.getComponentAt(0).getValue();
                BigInteger s = (BigInteger) seq.getComponentAt(1).getValue();
                // Values outside (0, q) are rejected before any modular inverse is tried.
                if (r.signum() <= 0 || s.signum() <= 0 || r.compareTo(q) >= 0 || s.compareTo(q) >= 0) {
                    return false;
                }
                BigInteger w = s.modInverse(q);
                // v = (g^(z w) · y^(r w) mod p) mod q with w = s^-1 mod q; the signature holds
                // exactly when v equals r.
                BigInteger v = p.getG().modPow(dsaHash(digest, q).multiply(w).mod(q), p.getP())
                    .multiply(((DSAPublicKey) publicKey).getY().modPow(r.multiply(w).mod(q), p.getP()))
                    .mod(p.getP()).mod(q);
                return v.equals(r);
            }
            Signature sig = getSignature(hashSignatureName(type, signatureAlgorithm), SIGNATURE_VERIFY, publicKey, null);
            sig.update(digest);
            return sig.verify(signatureValue);
        } catch (Exception ex) {
            throw new CMSSignatureException("Cannot verify signature: " + ex.toString());
        }
    }

    /** RSA, PSS, DSA, EC, Ed25519, Ed448 by the OID of a signature (or key) algorithm; null if unknown. */
    private static String keyType(AlgorithmID alg) {
        String oid = oid(alg);
        // The exact PSS OID is tested before the general RSA prefix it also falls under.
        if (oid.equals("1.2.840.113549.1.1.10")) {
            return "PSS";
        } else if (oid.startsWith("1.2.840.113549.1.1.")) {
            return "RSA";
        } else if (oid.startsWith("1.2.840.10040.4.") || oid.equals("1.3.14.3.2.27")) {
            return "DSA";
        } else if (oid.startsWith("1.2.840.10045.")) {
            return "EC";
        } else if (oid.equals("1.3.101.112")) {
            return "Ed25519";
        } else if (oid.equals("1.3.101.113")) {
            return "Ed448";
        } else if (oid.startsWith(SIG)) {
            int n = Integer.parseInt(oid.substring(SIG.length()));
            // Example: arc 10 gives EC, arc 14 gives RSA.
            return n <= 8 ? "DSA" : n <= 12 ? "EC" : "RSA";
        }
        return null;
    }

    /** The JCA signature name for signing a whole message (e.g. "SHA256withRSA"). */
    private String signatureName(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm)
            throws NoSuchAlgorithmException {
        String type = keyType(signatureAlgorithm);
        if (type == null) {
            // An unrecognized OID falls back to the AlgorithmID's own JCA implementation name.
            return signatureAlgorithm.getImplementationName();
        } else if (type.startsWith("Ed")) {
            return type;
        } else if (type.equals("PSS")) {
            return "RSASSA-PSS";
        }
        // Example: digest "SHA-256" with type EC becomes "SHA256withECDSA", and with type DSA it
        // becomes "SHA256withDSA".
        String digest = getMessageDigest(digestAlgorithm).getAlgorithm();
        if (digest.startsWith("SHA-")) {
            digest = "SHA" + digest.substring(4);
        }
        return digest + "with" + (type.equals("EC") ? "ECDSA" : type);
    }

    private static String hashSignatureName(String type, AlgorithmID signatureAlgorithm)
            throws NoSuchAlgorithmException {
        if ("EC".equals(type)) {
            // NONEwithECDSA signs the given bytes as is, which here are the precomputed digest.
            return "NONEwithECDSA";
        } else if (type != null && type.startsWith("Ed")) {
            return type;
        }
        throw new NoSuchAlgorithmException("Signature from hash not supported for " + signatureAlgorithm.getName());
    }

    /** The RSA-PSS parameters: from the AlgorithmID, else from the key, else hash = MGF1 hash = digest. */
    private PSSParameterSpec pssParameters(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, Key key)
            throws GeneralSecurityException {
        if (!"PSS".equals(keyType(signatureAlgorithm))) {
            return null;
        }
        // Order of precedence: explicit parameters in the AlgorithmID, then parameters bound to an
        // RSA key, then defaults derived from the digest.
        ASN1Object param = signatureAlgorithm.getParameter();
        if (param != null && !param.isA(ASN.NULL)) {
            AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
            try {
                params.init(DerCoder.encode(param));
            } catch (java.io.IOException ex) {
                throw new InvalidAlgorithmParameterException("Invalid RSA-PSS parameters: " + ex.getMessage());
            }
            return params.getParameterSpec(PSSParameterSpec.class);
        }
        if (key instanceof RSAKey && ((RSAKey) key).getParams() instanceof PSSParameterSpec) {
            return (PSSParameterSpec) ((RSAKey) key).getParams();
        }
        MessageDigest md = getMessageDigest(digestAlgorithm);
        // Default: the digest is used for both the hash and MGF1, the salt length equals the
        // digest length (32 for SHA-256), and the trailer field is the standard one.
        return new PSSParameterSpec(md.getAlgorithm(), "MGF1", new MGF1ParameterSpec(md.getAlgorithm()),
            md.getDigestLength(), PSSParameterSpec.TRAILER_FIELD_BC);
    }

    /** The RSA-PSS parameters to sign with, written into a signature ID that carries none (RFC 4055). */
    private PSSParameterSpec pssSignParameters(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, Key key)
            throws GeneralSecurityException {
        PSSParameterSpec spec = pssParameters(signatureAlgorithm, digestAlgorithm, key);
        ASN1Object param = signatureAlgorithm.getParameter();
        // Only an AlgorithmID without parameters, or with NULL, is filled in, so the encoded
        // signature algorithm states what was actually used.
        if (spec != null && (param == null || param.isA(ASN.NULL))) {
            AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
            params.init(spec);
            signatureAlgorithm.setAlgorithmParameters(params);
        }
        return spec;
    }

    /** H = Hash(8 zero bytes || mHash || salt) of EMSA-PSS. */
    private byte[] pssHash(PSSParameterSpec spec, byte[] mHash, byte[] salt) throws NoSuchAlgorithmException {
        MessageDigest md = getMessageDigest(spec.getDigestAlgorithm());
        // Builds Hash(8 zero bytes || mHash || salt) incrementally; the same routine serves both
        // signing and verifying.
        md.update(new byte[8]);
        md.update(mHash);
        return md.digest(salt);
    }

    /** XORs MGF1(seed) into the first len bytes of db. */
    private void mgf1Mask(PSSParameterSpec spec, byte[] seed, byte[] db, int len) throws NoSuchAlgorithmException {
        MessageDigest md = getMessageDigest(((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm());
        // The 4-byte counter is big-endian; with SHA-256, masking 223 bytes takes 7 blocks, and
        // only 31 bytes of the last block are used.
        for (int counter = 0, pos = 0; pos < len; counter++) {
            md.update(seed);
            md.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8),
                (byte) counter });
            byte[] mask = md.digest();
            for (int i = 0; i < mask.length && pos < len; i++) {
                db[pos++] ^= mask[i];
            }
        }
    }

    private static byte[] rsa(int mode, String padding, Key key, byte[] data) throws GeneralSecurityException {
        // A new Cipher per call; mode and key decide whether a private or public key operation is
        // done.
        Cipher cipher = Cipher.getInstance("RSA/ECB/" + padding);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    /** DER DigestInfo with NULL digest parameters. */
    private static byte[] digestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
        SEQUENCE alg = new SEQUENCE();
        alg.addComponent(digestAlgorithm.getAlgorithm());
        // The digest algorithm parameters are always written as NULL.
        alg.addComponent(new NULL());
        SEQUENCE info = new SEQUENCE();
        info.addComponent(alg);
        info.addComponent(new OCTET_STRING(digest));
        return DerCoder.encode(info);
    }

    /** The leftmost bits of the hash, as many as q has. */
    private static BigInteger dsaHash(byte[] digest, BigInteger q) {
        BigInteger z = new BigInteger(1, digest);
        int excess = digest.length * 8 - q.bitLength();
        // Example: a 64-byte digest with a 256-bit q has 256 excess bits, so z keeps only the top
        // 256 bits; a shorter digest is used whole.
        return excess > 0 ? z.shiftRight(excess) : z;
    }

    // ---- keys ----

    public int getKeyLength(Key key) {
        // Both typed overloads end in computeKeyLength; the split lets subclasses override public
        // and private key lengths separately.
        if (key instanceof PrivateKey) {
            return getKeyLength((PrivateKey) key);
        } else if (key instanceof PublicKey) {
            return getKeyLength((PublicKey) key);
        }
        return computeKeyLength(key);
    }

    public int getKeyLength(PublicKey key) {
        return computeKeyLength(key);
    }

    public int getKeyLength(PrivateKey key) {
        return computeKeyLength(key);
    }

    /** RSA modulus bits, DSA prime bits, EC field size (the signing keys whose length is asked); -1 if unknown. */
    private static int computeKeyLength(Key key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        } else if (key instanceof DSAKey) {
            return ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof ECKey) {
            return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
        }
        return -1;
    }

    /** The algorithm identifier (ed25519, ed448) of an EdDSA key (the only keys SignerInfo asks about). */
    public AlgorithmID getKeyAlgorithmID(Key key) throws InvalidKeyException {
        // EdEC keys are named by their curve parameters, all others by their algorithm name;
        // matching ignores case.
        String name = (key instanceof EdECKey) ? ((EdECKey) key).getParams().getName() : key.getAlgorithm();
        if ("Ed25519".equalsIgnoreCase(name)) {
            // Returns a clone, so callers may change the result (for example set parameters)
            // without touching the shared constant.
            return (AlgorithmID) AlgorithmID.ed25519.clone();
        } else if ("Ed448".equalsIgnoreCase(name)) {
            return (AlgorithmID) AlgorithmID.ed448.clone();
        }
        throw new InvalidKeyException("Unsupported key algorithm: " + name);
    }

    // ---- content encryption, key transport, key wrap ----

    /** Generates a content encryption key; AES key sizes follow the OID, otherwise keyLength (if > 0). */
    public SecretKey generateKey(AlgorithmID algorithm, int keyLength) throws NoSuchAlgorithmException {
        // The key algorithm comes from the transformation's first part: "AES/GCM/NoPadding" gives
        // AES, and "ChaCha20-Poly1305" gives ChaCha20.
        String keyAlg = keyAlgorithm(transformation(algorithm));
        KeyGenerator generator = KeyGenerator.getInstance(keyAlg);
        int mode = aesMode(algorithm);
        // AES size from the arc: arc 2 gives 128, 22 gives 192, and 42 gives 128 + 64 × 2 = 256;
        // DESede always uses the generator default, and others use keyLength only when positive.
        int len = mode > 0 ? 128 + 64 * (Integer.parseInt(oid(algorithm).substring(AES.length())) / 20)
            : keyAlg.equals("DESede") ? 0 : keyLength;
        if (len > 0) {
            generator.init(len, getSecureRandom());
        } else {
            generator.init(getSecureRandom());
        }
        return generator.generateKey();
    }

    /** The JCA cipher transformation of an encryption / key wrap / key transport algorithm. */
    private static String transformation(AlgorithmID alg) throws NoSuchAlgorithmException {
        // AES OIDs are classified by mode arc first, so every AES key size maps to the same
        // transformation.
        switch (aesMode(alg)) {
            case 2:
                return "AES/CBC/PKCS5Padding";
            case 5:
                return "AESWrap";
            case 6:
                return "AES/GCM/NoPadding";
            case 7:
                return "AES/CCM/NoPadding";
            case 8:
                return "AESWrapPad";
            default:
        }
        switch (oid(alg)) {
            case "1.2.840.113549.3.7":
                return "DESede/CBC/PKCS5Padding";
            case "1.2.840.113549.1.9.16.3.6":
                return "DESedeWrap";
            case CHACHA20_POLY1305:
                return "ChaCha20-Poly1305";
            case "1.2.840.113549.1.1.1":
                return "RSA/ECB/PKCS1Padding";
            case "1.2.840.113549.1.1.7":
                return "RSA/ECB/OAEPPadding";
            default:
                // Unlisted algorithms rely on the AlgorithmID's own JCA implementation name.
                return alg.getImplementationName();
        }
    }

    private static String keyAlgorithm(String transformation) {
        String name = transformation.split("/")[0];
        return name.startsWith("AES") ? "AES" : name.startsWith("DESede") ? "DESede"
            : name.startsWith("ChaCha20") ? "ChaCha20" : name;
    }

    /** An uninitialized Cipher for the algorithm (AES-CCM from BouncyCastle). */
    private Cipher getCipher(AlgorithmID algorithm) throws NoSuchAlgorithmException {
        String transformation = transformation(algorithm);
        try {
            // Only CCM is taken from the BouncyCastle provider; every other cipher comes from the
            // installed JCA providers in their normal order.
            return isCcm(algorithm) ? Cipher.getInstance(transformation, ccmProvider())
                : Cipher.getInstance(transformation);
        } catch (javax.crypto.NoSuchPaddingException ex) {
            // A missing padding is reported as a missing algorithm so callers handle one exception
            // type.
            throw new NoSuchAlgorithmException(ex.getMessage());
        }
    }

    /**
     * A Cipher initialized in the given mode (Cipher.ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, UNWRAP_MODE).
     * Without a paramSpec the parameters come from the AlgorithmID when decrypting / unwrapping (and
     * always for RSA-OAEP); when encrypting the cipher makes its own (e.g. a random IV).
     */
    public Cipher getCipher(AlgorithmID algorithm, int mode, Key key, AlgorithmParameterSpec paramSpec)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = getCipher(algorithm);
        ASN1Object param = algorithm.getParameter();
        boolean hasParam = param != null && !param.isA(ASN.NULL);
        boolean oaep = "1.2.840.113549.1.1.7".equals(oid(algorithm));
        // An explicit paramSpec always wins; otherwise parameters are derived for OAEP in every
        // mode, and for other algorithms only when decrypting or unwrapping with non-NULL
        // parameters present.
        if (paramSpec == null && (oaep || (hasParam && (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE)))) {
            if (oaep) {
                // OAEP starts from the JCA default parameters, which encoded parameters in the
                // AlgorithmID then replace.
                paramSpec = javax.crypto.spec.OAEPParameterSpec.DEFAULT;
                if (hasParam) {
                    try {
                        AlgorithmParameters params = getAlgorithmParameters("OAEP");
                        params.init(DerCoder.encode(param));
                        paramSpec = params.getParameterSpec(javax.crypto.spec.OAEPParameterSpec.class);
                    } catch (Exception ex) {
                        throw new InvalidAlgorithmParameterException("Invalid OAEP parameters: " + ex);
                    }
                }
            } else if (isChaCha20Poly1305(algorithm) || isCcm(algorithm) || isGcm(algorithm)) {
                // AEAD decryption takes the nonce and tag length from the AlgorithmID parameters,
                // with no mac attached yet; ChaCha20-Poly1305 ends in
                // InvalidAlgorithmParameterException here.
                paramSpec = generateAEADParamSpec(algorithm, null, null, -1);
            } else if (param.isA(ASN.OCTET_STRING)) {
                // An OCTET STRING parameter is taken as the IV (CBC); parameters of any other form
                // leave the cipher to initialize without a spec.
                paramSpec = new IvParameterSpec((byte[]) param.getValue());
            }
        }
        if (paramSpec != null) {
            cipher.init(mode, key, paramSpec, getSecureRandom());
        } else {
            // Without parameters an encrypting cipher generates its own, such as a random IV, from
            // this provider's SecureRandom.
            cipher.init(mode, key, getSecureRandom());
        }
        return cipher;
    }

    /** A Cipher initialized with the given AlgorithmParameters (null: as getCipher(.., (AlgorithmParameterSpec) null)). */
    public Cipher getCipher(AlgorithmID algorithm, int mode, Key key, AlgorithmParameters params)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        if (params == null) {
            // With no AlgorithmParameters, the spec-based path derives parameters from the
            // AlgorithmID.
            return getCipher(algorithm, mode, key, (AlgorithmParameterSpec) null);
        }
        Cipher cipher = getCipher(algorithm);
        cipher.init(mode, key, params, getSecureRandom());
        return cipher;
    }

    /**
     * Synchronized so concurrent first calls still create only one BouncyCastle provider instance.
     */
    private static synchronized Provider ccmProvider() {
        if (ccmProvider_ == null) {
            ccmProvider_ = new BouncyCastleProvider();
        }
        return ccmProvider_;
    }

    // ---- AEAD parameters ----

    /**
     * Parameters for authenticated encryption with a fresh random nonce (12 bytes, 16 byte tag):
     * a GCMParameterSpec (BouncyCastle's CCM takes it too) for AES-GCM and AES-CCM; null for other algorithms.
     * The additional data is given to the cipher separately (updateAAD).
     */
    public AlgorithmParameterSpec generateAEADParamSpec(AlgorithmID algorithm, byte[] authData, long inputLength)
            throws InvalidAlgorithmParameterException {
        // A fresh 12-byte random nonce and a 128-bit tag on every call; authData and inputLength
        // do not affect the result.
        byte[] nonce = new byte[12];
        getSecureRandom().nextBytes(nonce);
        return aeadSpec(algorithm, nonce, 128, null);
    }

    /**
     * Parameters for authenticated decryption, nonce and tag length from the AlgorithmID parameters
     * (GCMParameters / CCMParameters); the mac, if known, travels with the spec (see getAEADMac).
     */
    public AlgorithmParameterSpec generateAEADParamSpec(AlgorithmID algorithm, byte[] authData, byte[] mac,
            long inputLength) throws InvalidAlgorithmParameterException {
        if (!isCcm(algorithm) && !isGcm(algorithm)) {
            // Non-CCM/GCM algorithms get null, or an exception for ChaCha20-Poly1305, from
            // aeadSpec.
            return aeadSpec(algorithm, null, 0, mac);
        }
        ASN1Object param = algorithm.getParameter();
        try {
            // Component 0 is the nonce, and the optional component 1 is the tag length in bytes,
            // defaulting to 12; a known mac's length overrides both (a 16-byte mac gives 128
            // bits).
            int icvLen = param.countComponents() > 1 ? ((BigInteger) param.getComponentAt(1).getValue()).intValue() : 12;
            return aeadSpec(algorithm, (byte[]) param.getComponentAt(0).getValue(),
                8 * (mac != null ? mac.length : icvLen), mac);
        } catch (Exception ex) {
            throw new InvalidAlgorithmParameterException("Invalid AEAD parameters: " + ex);
        }
    }

    private static AlgorithmParameterSpec aeadSpec(AlgorithmID algorithm, byte[] nonce, int tagBits, byte[] mac)
            throws InvalidAlgorithmParameterException {
        if (isCcm(algorithm) || isGcm(algorithm)) {
            // Both GCM and CCM get a GCMParameterSpec subtype, which also carries the mac.
            return new AeadSpec(tagBits, nonce, mac);
        } else if (isChaCha20Poly1305(algorithm)) {
            throw new InvalidAlgorithmParameterException("ChaCha20-Poly1305 not supported for authenticated enveloping!");
        }
        return null;
    }

    /** Sets the separately transmitted mac (checked by the cipher at the end of decryption). */
    public void setAEADMac(AlgorithmParameterSpec paramSpec, byte[] mac) throws InvalidAlgorithmParameterException {
        if (paramSpec instanceof AeadSpec) {
            // The mac must match the spec's tag length exactly: a 128-bit spec needs a 16-byte
            // mac. Specs that are not AeadSpec are left untouched.
            if (mac == null || mac.length * 8 != ((AeadSpec) paramSpec).getTLen()) {
                throw new InvalidAlgorithmParameterException("Invalid mac length!");
            }
            ((AeadSpec) paramSpec).mac = mac;
        }
    }

    /** The mac carried by a spec from generateAEADParamSpec / setAEADMac, or null. */
    public static byte[] getAEADMac(AlgorithmParameterSpec paramSpec) {
        // Returns null for any spec not created here.
        return (paramSpec instanceof AeadSpec) ? ((AeadSpec) paramSpec).mac : null;
    }

    /**
     * Extends GCMParameterSpec so ciphers accept it directly while the mac rides along in a
     * mutable field.
     */
    private static final class AeadSpec extends GCMParameterSpec {
        byte[] mac;

        AeadSpec(int tagBits, byte[] nonce, byte[] mac) {
            super(tagBits, nonce);
            this.mac = mac;
        }
    }

    // ---- key agreement ----

    public KeyAgreement getKeyAgreement(AlgorithmID keyAgreementAlgorithm, Key key, AlgorithmParameterSpec paramSpec)
            throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // The algorithm is looked up by implementation name; paramSpec, when present, is passed at
        // initialization together with this provider's SecureRandom.
        KeyAgreement keyAgreement = KeyAgreement.getInstance(keyAgreementAlgorithm.getImplementationName());
        if (paramSpec != null) {
            keyAgreement.init(key, paramSpec, getSecureRandom());
        } else {
            keyAgreement.init(key, getSecureRandom());
        }
        return keyAgreement;
    }

    /** The raw shared secret of a one-pass key agreement. */
    public byte[] calculateSharedSecret(AlgorithmID keyAgreementAlgorithm, Key privateKey, Key otherPublicKey,
            AlgorithmParameterSpec paramSpec)
            throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        if (otherPublicKey instanceof PublicKey) {
            // Only a PublicKey is validated; other key types reach doPhase unchecked.
            validateKeyAgreementKey((PublicKey) otherPublicKey);
        }
        KeyAgreement keyAgreement = getKeyAgreement(keyAgreementAlgorithm, privateKey, paramSpec);
        // A single final phase, so only one-pass (two-party) agreements are supported.
        keyAgreement.doPhase(otherPublicKey, true);
        return keyAgreement.generateSecret();
    }

    /** Key agreement with key derivation is what the EC providers add; the base knows none. */
    public SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreementAlgorithm, PrivateKey privateKey,
            PublicKey otherPublicKey, AlgorithmID keyEncryptionAlgorithm, int keyLength, byte[] partyUInfo,
            String kekAlgorithmName) throws NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        // The base class always throws; key agreement with key derivation exists only in
        // subclasses that override this.
        throw new NoSuchAlgorithmException("Key agreement algorithm " + keyAgreementAlgorithm.getName()
            + " not supported!");
    }

    /** A new key pair on the EC domain parameters of the other party's public key. */
    public KeyPair generateKeyAgreementKeyPair(AlgorithmID keyAgreementAlgorithm, PublicKey otherPublicKey)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Only EC keys are accepted; the new pair uses the other key's algorithm name and domain
        // parameters, so both sides share a curve.
        if (!(otherPublicKey instanceof ECKey)) {
            throw new NoSuchAlgorithmException("Cannot generate key agreement key pair for "
                + (otherPublicKey == null ? null : otherPublicKey.getAlgorithm()) + " keys!");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(otherPublicKey.getAlgorithm());
        generator.initialize(((ECKey) otherPublicKey).getParams(), getSecureRandom());
        return generator.generateKeyPair();
    }

    /** Throws IllegalArgumentException if two EC keys are on different domain parameters. */
    public void checkDomainParameters(PrivateKey privateKey, PublicKey publicKey) {
        if (privateKey instanceof ECKey && publicKey instanceof ECKey) {
            ECParameterSpec mine = ((ECKey) privateKey).getParams();
            ECParameterSpec other = ((ECKey) publicKey).getParams();
            // Curve, generator and order are compared; if either key has no parameters, the check
            // passes.
            if (mine != null && other != null && (!mine.getCurve().equals(other.getCurve())
                    || !mine.getGenerator().equals(other.getGenerator()) || !mine.getOrder().equals(other.getOrder()))) {
                throw new IllegalArgumentException("Different domain parameters for ECDH!");
            }
        }
    }

    /** Checks the other party's public key before key agreement (the base accepts any non-null key). */
    protected void validateKeyAgreementKey(PublicKey key) throws InvalidKeyException {
        // Subclasses override this to check more; the base rejects only null.
        if (key == null) {
            throw new InvalidKeyException("Missing key agreement key!");
        }
    }

    /** The SubjectPublicKeyInfo of an originator public key. */
    public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey) throws CMSException {
        try {
            // A JCA public key's encoding is its SubjectPublicKeyInfo, which is decoded into an
            // ASN1Object here.
            return DerCoder.decode(publicKey.getEncoded());
        } catch (Exception ex) {
            throw new CMSException("Cannot encode originator public key: " + ex.toString());
        }
    }

    /** The public key of an originator SubjectPublicKeyInfo. */
    public PublicKey getOriginatorPublicKey(ASN1Object publicKeyInfo) throws CMSException {
        try {
            return PublicKeyInfo.getPublicKey(publicKeyInfo);
        } catch (Exception ex) {
            throw new CMSException("Cannot decode originator public key: " + ex.toString());
        }
    }

    // ---- helpers ----

    /** Passes SecretKeySpecs on as they are (for algorithms without a JCA SecretKeyFactory). */
    private static final class RawKeyFactory extends SecretKeyFactorySpi {
        protected SecretKey engineGenerateSecret(java.security.spec.KeySpec spec)
                throws java.security.spec.InvalidKeySpecException {
            if (spec instanceof SecretKeySpec) {
                // A SecretKeySpec is already a SecretKey, so it is returned unchanged; any other
                // spec type is refused.
                return (SecretKeySpec) spec;
            }
            throw new java.security.spec.InvalidKeySpecException("SecretKeySpec expected!");
        }

        protected java.security.spec.KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
                throws java.security.spec.InvalidKeySpecException {
            return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
        }

        protected SecretKey engineTranslateKey(SecretKey key) {
            return key;
        }
    }

    /** SHAKE128 / SHAKE256 (FIPS 202), which the JDK lacks; digest(buf, off, len) gives any output length. */
    private static final class Shake extends MessageDigest {
        /**
         * Round constants, one XORed into lane 0 per round, 24 in all.
         */
        private static final long[] RC = { 0x0000000000000001L, 0x0000000000008082L, 0x800000000000808aL,
            0x8000000080008000L, 0x000000000000808bL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
            0x000000000000008aL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000aL, 0x000000008000808bL,
            0x800000000000008bL, 0x8000000000008089L, 0x8000000000008003L, 0x8000000000008002L, 0x8000000000000080L,
            0x000000000000800aL, 0x800000008000000aL, 0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L,
            0x8000000080008008L };
        /**
         * Rotation amounts, used pairwise with PI to move and rotate lanes within each round.
         */
        private static final int[] ROT = { 1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14, 27, 41, 56, 8, 25, 43, 62, 18,
            39, 61, 20, 44 };
        private static final int[] PI = { 10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4, 15, 23, 19, 13, 12, 2, 20, 14,
            22, 9, 6, 1 };
        /**
         * rate is the block size in bytes absorbed per permutation and outLen the default output
         * length; buf collects input until a full block is ready.
         */
        private final int rate;
        private final int outLen;
        private final byte[] buf;
        private long[] state = new long[25];
        private int pos;

        Shake(String name, int rate, int outLen) {
            super(name);
            this.rate = rate;
            this.outLen = outLen;
            this.buf = new byte[rate];
        }

        protected int engineGetDigestLength() {
            return outLen;
        }

        protected void engineUpdate(byte input) {
            // Bytes are buffered until a full block of rate bytes has arrived, then absorbed at
            // once.
            buf[pos++] = input;
            if (pos == rate) {
                absorb();
            }
        }

        protected void engineUpdate(byte[] input, int off, int len) {
            while (len-- > 0) {
                engineUpdate(input[off++]);
            }
        }

        protected byte[] engineDigest() {
            byte[] out = new byte[outLen];
            engineDigest(out, 0, outLen);
            return out;
        }

        protected int engineDigest(byte[] out, int off, int len) {
            // Padding: zero the rest of the block, XOR 0x1F at the first free byte and 0x80 into
            // the last byte; if only one byte is free it receives both.
            Arrays.fill(buf, pos, rate, (byte) 0);
            buf[pos] ^= 0x1F;
            buf[rate - 1] ^= (byte) 0x80;
            absorb();
            // Squeezing reads the state lanes little-endian; after every rate bytes the state is
            // permuted again. Example: 200 bytes of SHAKE128 take bytes 0–167, permute, then
            // 168–199.
            for (int i = 0; i < len; i++) {
                if (i > 0 && i % rate == 0) {
                    keccak();
                }
                out[off + i] = (byte) (state[(i % rate) >> 3] >>> (8 * (i & 7)));
            }
            // The digest resets the state, so the engine can be reused and a second digest starts
            // empty.
            engineReset();
            return len;
        }

        protected void engineReset() {
            state = new long[25];
            pos = 0;
        }

        private void absorb() {
            for (int i = 0; i < rate; i++) {
                // Byte i goes into lane i / 8 at bit offset 8 × (i mod 8), which is little-endian
                // within each 64-bit lane.
                state[i >> 3] ^= (buf[i] & 0xFFL) << (8 * (i & 7));
            }
            pos = 0;
            keccak();
        }

        private void keccak() {
            long[] a = state;
            long[] c = new long[5];
            // Each of the 24 rounds mixes column parities into every lane, moves and rotates lanes
            // by PI and ROT, applies the nonlinear row step, then adds that round's constant to
            // lane 0.
            for (int round = 0; round < 24; round++) {
                for (int x = 0; x < 5; x++) {
                    c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
                }
                for (int x = 0; x < 5; x++) {
                    long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
                    for (int y = 0; y < 25; y += 5) {
                        a[y + x] ^= d;
                    }
                }
                long t = a[1];
                for (int i = 0; i < 24; i++) {
                    long tmp = a[PI[i]];
                    a[PI[i]] = Long.rotateLeft(t, ROT[i]);
                    t = tmp;
                }
                for (int y = 0; y < 25; y += 5) {
                    // The row is copied first, because each new lane depends on the row's old
                    // values.
                    System.arraycopy(a, y, c, 0, 5);
                    for (int x = 0; x < 5; x++) {
                        a[y + x] = c[x] ^ (~c[(x + 1) % 5] & c[(x + 2) % 5]);
                    }
                }
                a[0] ^= RC[round];
            }
        }
    }
}

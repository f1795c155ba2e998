package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * The CMS EncryptedContentInfo type, encrypting its content while it is written and decrypting
 * it while it is read. For authenticated encryption (AES-GCM, AES-CCM) it also computes or
 * checks the MAC over the content and the additional authenticated data.
 */
public class EncryptedContentInfoStream {

    /**
     * The encrypted content is included.
     */
    public static final int IMPLICIT = 1;

    /**
     * The encrypted content is transmitted by other means.
     */
    public static final int EXPLICIT = 2;

    protected ObjectID contentType_;

    protected AlgorithmID contentEncryptionAlgorithm_;

    protected int blockSize_ = 2048;

    /**
     * The cipher engine, set up by one of the setupCipher methods.
     */
    protected InputStreamCipherEngine cipher_;

    /**
     * The content: the data to be encrypted, or the encrypted data of a parsed object.
     */
    InputStream contentStream_;

    SecurityProvider securityProvider_;

    boolean authEnveloped_;

    int mode_ = IMPLICIT;

    byte[] additionalAuthData_;

    /**
     * The decryption parameters; for AEAD ciphers they carry the MAC (SecurityProvider.setAEADMac).
     */
    AlgorithmParameterSpec decryptionSpec_;

    private InputStream ciphered_;

    /**
     * Creates an EncryptedContentInfoStream for encrypting the given content.
     */
    public EncryptedContentInfoStream(ObjectID contentType, InputStream content) {
        contentType_ = contentType;
        contentStream_ = content;
    }

    /**
     * Creates an EncryptedContentInfoStream for a parsed content type and algorithm; the content
     * is read by readEncryptedContent(DerInputStream).
     */
    public EncryptedContentInfoStream(ObjectID contentType, AlgorithmID contentEncAlg) {
        contentType_ = contentType;
        contentEncryptionAlgorithm_ = contentEncAlg;
    }

    /**
     * Reads the optional [0] encryptedContent; the stream stands behind the
     * contentEncryptionAlgorithm. Without it the mode becomes EXPLICIT.
     */
    void readEncryptedContent(DerInputStream in) throws IOException {
        if (in.nextIsContextSpecific()) {
            in.readContextSpecific(4);
            contentStream_ = in.readOctetString();
        } else {
            contentStream_ = null;
            mode_ = EXPLICIT;
        }
    }

    /**
     * Returns the MAC computed while encrypting, or null.
     */
    byte[] getMac() {
        return cipher_ instanceof Engine ? ((Engine) cipher_).mac : null;
    }

    public void setSecurityProvider(SecurityProvider provider) {
        securityProvider_ = provider;
    }

    public SecurityProvider getSecurityProvider() {
        return securityProvider_;
    }

    SecurityProvider provider() {
        return securityProvider_ != null ? securityProvider_ : SecurityProvider.getSecurityProvider();
    }

    /**
     * Marks the content as authenticated-encrypted: the MAC is split off the cipher output when
     * encrypting and handed to the cipher when decrypting.
     */
    public void setAuthEnveloped(boolean authEnveloped) {
        authEnveloped_ = authEnveloped;
    }

    public void setAdditionalAuthData(byte[] authData) {
        additionalAuthData_ = authData;
    }

    public AlgorithmID getContentEncryptionAlgorithm() {
        return contentEncryptionAlgorithm_;
    }

    public void setBlockSize(int blockSize) {
        blockSize_ = blockSize;
    }

    /**
     * IMPLICIT: the encrypted content is encoded here; EXPLICIT: it is left out and read through
     * getInputStream.
     */
    public void setMode(int mode) {
        mode_ = mode;
    }

    public int getMode() {
        return mode_;
    }

    public void setInputStream(InputStream in) {
        contentStream_ = in;
        ciphered_ = null;
    }

    /**
     * Returns the content run through the cipher: decrypted for a parsed object, encrypted
     * otherwise. Without a cipher the content is returned as it is.
     */
    public InputStream getInputStream() {
        if (cipher_ == null || contentStream_ == null) {
            return contentStream_;
        }
        if (ciphered_ == null) {
            ciphered_ = cipher_.cipher(contentStream_, blockSize_);
        }
        return ciphered_;
    }

    /**
     * Returns the cipher in use, or null.
     */
    public Cipher getCipher() {
        return cipher_ instanceof Engine ? ((Engine) cipher_).cipher : null;
    }

    /**
     * Generates a content encryption key and sets up the cipher for encryption.
     */
    public SecretKey setupCipher(AlgorithmID contentEncAlg, int keyLength,
        AlgorithmParameterSpec params) throws NoSuchAlgorithmException, InvalidKeyException,
        InvalidAlgorithmParameterException {
        SecretKey key = provider().generateKey(contentEncAlg, keyLength);
        setupCipher(contentEncAlg, key, params);
        return key;
    }

    /**
     * Sets up the cipher for encryption with the given key; null parameters let the cipher
     * create its own (e.g. a random IV).
     */
    public void setupCipher(AlgorithmID contentEncAlg, SecretKey key, AlgorithmParameterSpec params)
        throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        setEncryptionCipher(contentEncAlg,
            provider().getCipher(contentEncAlg, Cipher.ENCRYPT_MODE, key, params));
    }

    public void setupCipher(AlgorithmID contentEncAlg, SecretKey key, AlgorithmParameters params)
        throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        setEncryptionCipher(contentEncAlg,
            provider().getCipher(contentEncAlg, Cipher.ENCRYPT_MODE, key, params));
    }

    private void setEncryptionCipher(AlgorithmID contentEncAlg, Cipher cipher) {
        // the parameters the cipher uses (IV, nonce) go into the algorithm identifier
        contentEncryptionAlgorithm_ = (AlgorithmID) contentEncAlg.clone();
        AlgorithmParameters params = cipher.getParameters();
        if (params != null) {
            contentEncryptionAlgorithm_.setAlgorithmParameters(params);
        }
        cipher_ = new Engine(cipher, true);
        ciphered_ = null;
    }

    /**
     * Sets up the cipher for decrypting with the given content encryption key; the parameters
     * (e.g. the IV) come from the content encryption algorithm.
     */
    public void setupCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException {
        try {
            setupCipher(key, (AlgorithmParameterSpec) null);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new InvalidKeyException("Invalid cipher parameters: " + ex.getMessage());
        }
    }

    /**
     * Sets up the cipher for decrypting with the given content encryption key and parameters.
     */
    public void setupCipher(Key key, AlgorithmParameterSpec params)
        throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        decryptionSpec_ = params;
        cipher_ = new Engine(provider().getCipher(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE,
            key, params), false);
        ciphered_ = null;
    }

    /**
     * Returns this EncryptedContentInfo as ASN1Object; the content is encrypted while the
     * result is encoded.
     */
    public ASN1Object toASN1Object() throws CMSException {
        if (contentEncryptionAlgorithm_ == null) {
            throw new CMSException("contentEncryptionAlgorithm field not set!");
        }
        SEQUENCE sequence = new SEQUENCE(blockSize_ > 0);
        sequence.addComponent(contentType_);
        sequence.addComponent(contentEncryptionAlgorithm_.toASN1Object());
        if (mode_ == IMPLICIT && contentStream_ != null) {
            if (cipher_ == null) {
                throw new CMSException("Cipher not initialized!");
            }
            CON_SPEC content = new CON_SPEC(0, encryptedContent(cipher_.cipher(contentStream_, blockSize_)), true);
            content.setIndefiniteLength(sequence.indefiniteLength());
            sequence.addComponent(content);
        }
        return sequence;
    }

    /**
     * The encrypted content as OCTET STRING: written in blocks while it is read, or at once
     * without a block size.
     */
    private ASN1Object encryptedContent(InputStream encrypted) throws CMSException {
        if (blockSize_ > 0) {
            return new OCTET_STRING(encrypted, blockSize_);
        }
        try {
            return new OCTET_STRING(Util.readStream(encrypted));
        } catch (IOException ex) {
            throw new CMSException("Error encrypting content: " + ex.getMessage());
        }
    }

    /**
     * Runs streams through a javax.crypto.Cipher. For AEAD ciphers the MAC is split off the
     * encrypted output into mac, and appended to the input when decrypting; decryption then
     * waits for the whole input, because MAC and attributes follow the content.
     */
    class Engine implements InputStreamCipherEngine {

        final Cipher cipher;

        final boolean encrypt;

        byte[] mac;

        Engine(Cipher cipher, boolean encrypt) {
            this.cipher = cipher;
            this.encrypt = encrypt;
        }

        public InputStream cipher(final InputStream in, final int blockSize) {
            return new InputStream() {
                private final byte[] buf = new byte[blockSize > 0 ? blockSize : 4096];
                private byte[] out = new byte[0];
                private int pos;
                private boolean started, done;
                private long inCount, outCount;
                private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    while (pos >= out.length) {
                        if (done) {
                            return -1;
                        }
                        fill();
                    }
                    int n = Math.min(len, out.length - pos);
                    System.arraycopy(out, pos, b, off, n);
                    pos += n;
                    return n;
                }

                private void fill() throws IOException {
                    int n = in.read(buf);
                    byte[] res;
                    try {
                        if (!started && encrypt) {
                            started = true;
                            if (authEnveloped_ && additionalAuthData_ != null) {
                                cipher.updateAAD(additionalAuthData_);
                            }
                        }
                        if (n >= 0) {
                            if (authEnveloped_ && !encrypt) {
                                pending.write(buf, 0, n);
                                res = null;
                            } else {
                                res = cipher.update(buf, 0, n);
                            }
                            inCount += n;
                        } else {
                            done = true;
                            if (authEnveloped_ && !encrypt) {
                                // MAC and attributes have been read by now
                                byte[] tag = SecurityProvider.getAEADMac(decryptionSpec_);
                                if (tag == null) {
                                    throw new IOException("Mac value not available!");
                                }
                                if (additionalAuthData_ != null) {
                                    cipher.updateAAD(additionalAuthData_);
                                }
                                pending.write(tag);
                                res = cipher.doFinal(pending.toByteArray());
                            } else {
                                res = cipher.doFinal();
                                if (authEnveloped_) {
                                    // the output beyond the input length is the MAC
                                    int macLen = (int) (outCount + res.length - inCount);
                                    byte[] cipherText = new byte[res.length - macLen];
                                    System.arraycopy(res, 0, cipherText, 0, cipherText.length);
                                    mac = new byte[macLen];
                                    System.arraycopy(res, cipherText.length, mac, 0, macLen);
                                    res = cipherText;
                                }
                            }
                        }
                    } catch (GeneralSecurityException ex) {
                        throw new IOException((authEnveloped_ && !encrypt ? "Mac verification failed: "
                            : "Cipher error: ") + ex.toString());
                    }
                    out = res != null ? res : new byte[0];
                    pos = 0;
                    outCount += out.length;
                }
            };
        }
    }
}

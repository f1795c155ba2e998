// Stand-in for the outside package iaik.utils: static helpers for streams, arrays, keys and certificates.
package iaik.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class Util {

    /** Reads the stream to its end. */
    public static byte[] readStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** Decodes Base64 data (line breaks allowed). */
    public static byte[] decodeByteArray(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    public static Vector getVector(Object[] objects) {
        return objects == null ? new Vector() : new Vector(Arrays.asList(objects));
    }

    /** Copies the vector into a new array of the given component type. */
    public static Object[] toArray(Vector vector, Class componentType) {
        Object[] array = (Object[]) Array.newInstance(componentType, vector == null ? 0 : vector.size());
        if (vector != null) {
            vector.copyInto(array);
        }
        return array;
    }

    public static Object[] toArray(Vector vector) {
        return vector == null ? new Object[0] : vector.toArray();
    }

    /** Hex string ("0A:1B:...") of at most len bytes from off. */
    public static String toString(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        int end = Math.min(b.length, off + len);
        for (int i = off; i < end; i++) {
            if (i > off) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }

    public static int getDigestLength(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(digestAlgorithm.getImplementationName()).getDigestLength();
    }

    /** Gives the RSA private key as RSAPrivateKey (RSAPssPrivateKey for an RSASSA-PSS key). */
    public static RSAPrivateKey getRSAPrivateKey(Key key) throws InvalidKeyException {
        if (key instanceof RSAPrivateKey) {
            return (RSAPrivateKey) key;
        }
        if (key instanceof java.security.interfaces.RSAPrivateKey) {
            return RSAPrivateKey.create((java.security.interfaces.RSAPrivateKey) key);
        }
        throw new InvalidKeyException("No RSA private key: " + (key == null ? null : key.getAlgorithm()));
    }

    /** Gives the RSA public key as RSAPublicKey (RSAPssPublicKey for an RSASSA-PSS key). */
    public static RSAPublicKey getRSAPublicKey(Key key) throws InvalidKeyException {
        if (key instanceof RSAPublicKey) {
            return (RSAPublicKey) key;
        }
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            return RSAPublicKey.create((java.security.interfaces.RSAPublicKey) key);
        }
        throw new InvalidKeyException("No RSA public key: " + (key == null ? null : key.getAlgorithm()));
    }

    /**
     * Orders the certificates into one chain, user certificate first (root first if rootFirst).
     * Returns null if they do not form exactly one chain.
     */
    public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean rootFirst) {
        List<X509Certificate> chain = new ArrayList<>();
        for (X509Certificate leaf : certs) {
            // the leaf issues no other certificate of the set
            boolean issuesOther = false;
            for (X509Certificate c : certs) {
                if (c != leaf && !isSelfIssued(c)
                    && c.getIssuerX500Principal().equals(leaf.getSubjectX500Principal())) {
                    issuesOther = true;
                    break;
                }
            }
            if (!issuesOther) {
                if (!chain.isEmpty()) {
                    return null;
                }
                chain.add(leaf);
            }
        }
        if (chain.isEmpty()) {
            return null;
        }
        X509Certificate current = chain.get(0);
        while (chain.size() < certs.length && !isSelfIssued(current)) {
            X509Certificate issuer = null;
            for (X509Certificate c : certs) {
                if (!chain.contains(c) && c.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    issuer = c;
                    break;
                }
            }
            if (issuer == null) {
                break;
            }
            chain.add(issuer);
            current = issuer;
        }
        if (chain.size() != certs.length) {
            return null;
        }
        if (rootFirst) {
            Collections.reverse(chain);
        }
        return chain.toArray(new X509Certificate[0]);
    }

    private static boolean isSelfIssued(X509Certificate cert) {
        return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
    }

    public static X509Certificate[] convertCertificateChain(Certificate[] chain) {
        X509Certificate[] result = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            result[i] = convertCertificate(chain[i]);
        }
        return result;
    }

    /** Gives the certificate as iaik.x509.X509Certificate (unchecked IllegalArgumentException if it is none). */
    public static X509Certificate convertCertificate(Certificate cert) {
        try {
            return X509Certificate.toIaik(cert);
        } catch (CertificateException ex) {
            throw new IllegalArgumentException("Cannot convert certificate: " + ex.getMessage(), ex);
        }
    }
}

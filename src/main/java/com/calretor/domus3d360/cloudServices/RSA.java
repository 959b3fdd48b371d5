package com.calretor.domus3d360.cloudServices;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the client key sent with every request, with the cloud's public RSA key (PKCS#1).
 */
public class RSA {

    /**
     * The cloud's public key, X.509 DER in Base64. Only the server holds the private key.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmpyZD+OFs9QzvSShW4bWbQd+sm1N8Jgug+j8MQHMTAIxW0w4Ly9CbbGacYyN4JYfcpRWLq+joGqvQuFCT8ATGAzBXjvTZQgC0ZFDjzF3heJTiHtw3MwBs9w4BoJ4/WvcaB4IAeuCAqRvu2iexs7w50T1KzMYwknjjmTiwKRzq5/NOKnGCfPUJgxyQxXBdu239eJk7I4x5zIz+UkCXvQUWQjvIu6+SpDCVV/Ua5YtL0BMaifPq7bGNhhWM1d72ZjOGFOtf1blEF5+wra66FkfVNvqSFN1cSsLPjvAQxdQcXYlZheU4oC1vpwE5iVY1DaQynlz+5TgT5odC++CCjXJ4wIDAQAB";

    private PublicKey publicKey;

    public RSA() {
        try {
            byte[] encoded = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            throw new IllegalStateException("Invalid public key", e);
        }
    }

    /**
     * @return the encrypted text in Base64 on one line, fit for an HTTP header
     */
    public String encode(String text) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Can't encrypt the client key", e);
        }
    }
}

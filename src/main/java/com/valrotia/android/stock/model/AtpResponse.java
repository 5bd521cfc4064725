package com.valrotia.android.stock.model;

/**
 * The key-exchange reply of the trading server: the RSA public key (modulus, exponent), the random number and the public key id that go into an end-to-end encrypted password.
 */
public class AtpResponse {
    private String modulus;
    private String exponent;
    private String randomNumber;
    private String publicKeyId;

    public AtpResponse() {
    }

    public String getModulus() {
        return modulus;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getRandomNumber() {
        return randomNumber;
    }

    public void setRandomNumber(String randomNumber) {
        this.randomNumber = randomNumber;
    }

    public String getPublicKeyId() {
        return publicKeyId;
    }

    public void setPublicKeyId(String publicKeyId) {
        this.publicKeyId = publicKeyId;
    }
}

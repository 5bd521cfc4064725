package com.valrotia.android.stock.push;

import java.security.PublicKey;

/**
 * The push and stock-alert server's public key, as JwtHelper.fetchPublicKey gets it: the key that seals the tokens the
 * app sends, and the id under which the server knows it.
 */
public class AlertPublicKey {

	private final String keyId;
	private final PublicKey key;

	public AlertPublicKey(String keyId, PublicKey key) {
		this.keyId = keyId;
		this.key = key;
	}

	public String getKeyId() {
		return keyId;
	}

	public PublicKey getKey() {
		return key;
	}
}

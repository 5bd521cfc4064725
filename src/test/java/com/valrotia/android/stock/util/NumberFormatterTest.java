/*
 * Checks NumberFormatter's display formats on fixed inputs. It also checks its password sealing: a
 * fresh RSA key pair seals a password with the public half, and the private half must open it
 * again. A key id that does not match the modulus must be refused, and two responses with
 * different random numbers must seal the same password differently.
 */
package com.valrotia.android.stock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.valrotia.android.stock.model.AtpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class NumberFormatterTest {

	@Test
	public void formatsPricesByMarketAndSizes() {
		// Without a market, 0.5 gets three decimals.
		assertEquals("0.500", NumberFormatter.formatPrice(0.5f));
		assertEquals("1,234.50", NumberFormatter.formatPrice(1234.5f, "-", "KL"));
		// For JK, 1234.6 is rounded to a whole number, 1,235, while KL keeps two decimals.
		assertEquals("1,235", NumberFormatter.formatPrice(1234.6f, "-", "JK"));
		// A zero price is shown as the placeholder passed in, here "-".
		assertEquals("-", NumberFormatter.formatPrice(0f, "-", "KL"));
		assertEquals("+0.050", NumberFormatter.formatChange(0.05f, "KL"));
		assertEquals("-1.50%", NumberFormatter.formatChangePercent(-1.5f));
		// 2,500,000 becomes 2.50M. 999 is below a thousand and stays as it is.
		assertEquals("2.50M", NumberFormatter.formatLargeNumber(2500000L, true, "-"));
		assertEquals("999", NumberFormatter.formatLargeNumber(999L, true, "-"));
		// The dot goes before the last three digits of the 17-digit stamp.
		assertEquals("20240102030405.123", NumberFormatter.formatTimeStamp("20240102030405123"));
		// A 10-digit number with 4 kept digits shows six stars and then 6789.
		assertEquals("******6789", NumberFormatter.maskMobileNumber("0123456789", 4));
	}

	@Test
	public void rsaSealedPasswordOpensWithThePrivateKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		BigInteger modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(modulus.toByteArray());
		// The key id is the first 8 bytes of the SHA-256 of the modulus's byte form, read as an
		// unsigned number and written in hex. buildPublicKey checks the id against the modulus
		// this way.
		String keyId = new BigInteger(1, Arrays.copyOf(digest, 8)).toString(16);
		String exponent = ((RSAPublicKey) pair.getPublic()).getPublicExponent().toString(16);

		String sealed = NumberFormatter.encryptRsa(NumberFormatter.buildPublicKey(modulus.toString(16), exponent, keyId), "s3cret");
		// The test opens the sealed text with PKCS#1 padding and reads it as ISO-8859-1. The
		// Base64 result of encryptRsa has to match both.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertEquals("s3cret", new String(cipher.doFinal(Base64.getDecoder().decode(sealed)), StandardCharsets.ISO_8859_1));
		try {
			// Same key, wrong id: buildPublicKey must throw.
			NumberFormatter.buildPublicKey(modulus.toString(16), exponent, "1234");
			fail();
		} catch (GeneralSecurityException expected) {
		}

		AtpResponse first = new AtpResponse();
		first.setRandomNumber("42");
		AtpResponse second = new AtpResponse();
		second.setRandomNumber("43");
		// The random numbers 42 and 43 must give different sealed passwords for the same text.
		assertNotEquals(NumberFormatter.encryptPassword(first, "s3cret"), NumberFormatter.encryptPassword(second, "s3cret"));
	}
}

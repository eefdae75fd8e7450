/*
 * Tests the four text encryption functions by calling them directly, as the host would, with an
 * in-memory credentials store and an empty type service. Each call returns a TypedValue holding a
 * dictionary with success, value and error fields, which the helpers read and check. Key-based
 * encryption uses a fixed IV, so its output can be compared byte for byte with a JDK cipher.
 * Further tests cover salting of password-based output, the plug-in descriptor's function names,
 * the output encodings, failure results and the key-derivation settings.
 */
package com.talrolin.plugins.aesencrypt.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.suiteapi.type.TypedValue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Calls the functions as the host does: a credentials store and a type service handed in. */
class FunctionsTest {

	private static final String KEY = "ccsLWAojRmNmb+S2H1VFq4iGvPhdtpLKS5CT0iFZIFw=";
	/**
	 * The same IV is passed to both encryption and decryption, so key-based output is
	 * deterministic for a given text.
	 */
	private static final String IV = "AAECAwQFBgcICQoLDA0ODw==";
	private static final String TEXT = "Hello, world!";
	/** TEXT under the password "secret", 1,000 iterations and a 128-bit key: salt, IV, ciphertext. */
	private static final String SEALED = "hrMhj4P3U1GT9bOBUUElpv1ha0jLsP1/Ef/psKdnkxbPZBcpiVZBdXrbC7EiMVYz";

	/**
	 * Only the system key "aes" has fields; any other system key yields an empty map, and a field
	 * name the map lacks, such as "nosuch", makes the function fail.
	 */
	private final SecureCredentialsStore scs = systemKey -> "aes".equals(systemKey) ? Map.of("key", KEY, "password", "secret") : Map.of();
	private final TypeService ts = new TypeService() { };

	/**
	 * Each function's TypedValue wraps a map of its result fields.
	 */
	private static Map<?, ?> fields(TypedValue result) {
		return (Map<?, ?>) result.getValue();
	}

	/** The value of a call that must succeed. */
	private static String value(TypedValue result) {
		// The supplier builds the message lazily, so the error text is read only when success is
		// not true.
		assertEquals(true, fields(result).get("success"), () -> "error: " + fields(result).get("error"));
		return (String) fields(result).get("value");
	}

	private static void assertFails(TypedValue result) {
		// A failed call must have all three signs: success false, no value and some error text.
		assertEquals(false, fields(result).get("success"));
		assertNull(fields(result).get("value"));
		assertNotNull(fields(result).get("error"));
	}

	private TypedValue encrypt(String scsField, String encoding) {
		return new EncryptText().encrypttext(scs, ts, TEXT, IV, "aes", scsField, null, encoding);
	}

	private TypedValue decrypt(String value, String cipher, String encoding) {
		return new DecryptText().decrypttext(scs, ts, value, IV, "aes", null, cipher, encoding);
	}

	private TypedValue passwordEncrypt(String scsField, String encoding, int iterations, int keyLength) {
		return new PasswordEncryptText().passwordencrypttext(scs, ts, TEXT, "aes", scsField, null, encoding, null, iterations, keyLength);
	}

	private TypedValue passwordDecrypt(String value, String scsField, String encoding, int iterations, int keyLength) {
		return new PasswordDecryptText().passworddecrypttext(scs, ts, value, "aes", scsField, null, encoding, null, iterations, keyLength);
	}

	@Test
	void keyRoundTripGivesJavaxCiphertext() throws Exception {
		// No scsField: the store's "key" field, not "password", is the key.
		final String encrypted = value(encrypt(null, null));
		// The expected ciphertext is computed independently with the same key and IV and then
		// compared as Base64 without '=' padding. This shows that the function's default output
		// encoding is unpadded Base64.
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(KEY), "AES"),
				new IvParameterSpec(Base64.getDecoder().decode(IV)));
		final byte[] expected = cipher.doFinal(TEXT.getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().withoutPadding().encodeToString(expected), encrypted);
		assertEquals(TEXT, value(decrypt(encrypted, null, null)));
		assertEquals(TEXT, value(decrypt(encrypted, "AES/CBC/PKCS5Padding", null)));
	}

	@Test
	void passwordRoundTripSaltsEachEncryption() {
		final String first = value(passwordEncrypt(null, null, 0, 0));
		// The same text and password give different output on each call, so a fixed expected value
		// can't be used here; only the round trip is checked.
		assertNotEquals(first, value(passwordEncrypt(null, null, 0, 0)));
		assertEquals(TEXT, value(passwordDecrypt(first, null, null, 0, 0)));
	}

	@Test
	void descriptorNamesEachFunction() throws Exception {
		final Map<String, String> classes = new HashMap<>();
		try (InputStream in = getClass().getResourceAsStream("/appian-plugin.xml")) {
			// Exact map equality means the descriptor lists exactly these four classes, each under
			// its key.
			final NodeList functions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("function");
			for (int i = 0; i < functions.getLength(); i++) {
				final Element function = (Element) functions.item(i);
				classes.put(function.getAttribute("class"), function.getAttribute("key"));
			}
		}
		assertEquals(Map.of(EncryptText.class.getName(), "encrypttext", DecryptText.class.getName(), "decrypttext",
				PasswordEncryptText.class.getName(), "passwordencrypttext", PasswordDecryptText.class.getName(), "passworddecrypttext"), classes);
		for (Map.Entry<String, String> entry : classes.entrySet()) {
			// A key must also be the name of a public @Function method on its class, since that
			// name is how a host finds the method by reflection.
			assertTrue(Arrays.stream(Class.forName(entry.getKey()).getMethods())
					.anyMatch(m -> m.getName().equals(entry.getValue()) && m.isAnnotationPresent(Function.class)), entry.getKey());
		}
	}

	@ParameterizedTest
	@CsvSource({ "BASE64, [A-Za-z0-9+/]+", "HEX, [0-9a-f]+", "URL, [A-Za-z0-9_-]+" })
	void eachEncodingRoundTripsUnpaddedInItsAlphabet(String encoding, String alphabet) {
		final String encrypted = value(encrypt(null, encoding));
		assertTrue(encrypted.matches(alphabet), encrypted);
		assertEquals(TEXT, value(decrypt(encrypted, null, encoding)));
		final String sealed = value(passwordEncrypt(null, encoding, 0, 0));
		assertTrue(sealed.matches(alphabet), sealed);
		assertEquals(TEXT, value(passwordDecrypt(sealed, null, encoding, 0, 0)));
	}

	@Test
	void failuresAnswerNoValueAndAnError() {
		// Lowercase "base64" fails where "BASE64" works, so encoding names are matched
		// case-sensitively.
		assertFails(encrypt(null, "base64"));
		assertFails(encrypt("nosuch", null));
		assertFails(passwordEncrypt("nosuch", null, 0, 0));
		// The key's text as the password.
		assertFails(passwordDecrypt(SEALED, "key", null, 1_000, 128));
		// Input too short to hold a salt, an IV and a block is no failure.
		final Map<?, ?> shortInput = fields(passwordDecrypt("AAAA", null, null, 0, 0));
		assertEquals(true, shortInput.get("success"));
		assertNull(shortInput.get("value"));
	}

	@Test
	void keyDerivationMustMatchAndZeroMeansTheDefault() {
		// No scsField: the store's "password" field, not "key", is the password.
		assertEquals(TEXT, value(passwordDecrypt(SEALED, null, null, 1_000, 128)));
		// SEALED was made with 1,000 iterations, so passing zero, which selects the default count,
		// fails; this shows the default is not 1,000.
		assertFails(passwordDecrypt(SEALED, null, null, 0, 128));
		// Likewise, a key length of zero selects the default length, which cannot be 128.
		assertFails(passwordDecrypt(SEALED, null, null, 1_000, 0));
		final String sealed = value(passwordEncrypt(null, null, 0, 256));
		// This succeeds with a key length of zero after encrypting at 256, so the default key
		// length is 256 bits.
		assertEquals(TEXT, value(passwordDecrypt(sealed, null, null, AES.DEFAULT_ITERATION_COUNT, 0)));
	}
}

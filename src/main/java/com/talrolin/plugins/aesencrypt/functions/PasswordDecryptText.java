/*
 * Exposes password-based decryption as a scripting function. It reads a password from a secured
 * credential entry and hands it, with the optional derivation settings, to the salted AES.decrypt,
 * which splits the encoded blob into salt, IV and ciphertext. The outcome is returned as a record
 * with value, success and error fields, and exceptions are logged and folded into that record. The
 * cipher, encoding, key algorithm, iteration count and key length must equal those used to
 * encrypt, because the blob stores only salt and IV.
 */
package com.talrolin.plugins.aesencrypt.functions;

import com.appiancorp.plugins.typetransformer.AppianObject;
import com.appiancorp.plugins.typetransformer.AppianTypeFactory;
import com.appiancorp.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.suiteapi.type.TypedValue;

import java.util.Map;

import org.apache.log4j.Logger;

@AppianScriptingFunctionsCategory
public class PasswordDecryptText {

	protected static final Logger LOG = Logger.getLogger(EncryptText.class);
	
	@Function
	public TypedValue passworddecrypttext(SecureCredentialsStore scs, TypeService ts, 
			@Parameter(required = true) String valueToDecrypt,
			@Parameter(required = true) String scsKey,
			@Parameter(required = false) String scsField,
			@Parameter(required = false) String cipher,
			@Parameter(required = false) String encoding,
			@Parameter(required = false) String secretKeyAlg,
			@Parameter(required = false) int iterations,
			@Parameter(required = false) int keyLength) {
		final AppianTypeFactory tf = AppianTypeFactory.newInstance(ts);
		// result object holding value, success and error
		final AppianObject obj = (AppianObject) tf.createElement(94L);

		String decText = null;
		boolean success = false;
		String err = null;
		// Defaults to the "password" field rather than "key".
		final String _scsField = scsField != null && scsField.length() != 0 ? scsField : "password";
		
		try {
			final Map<String, String> scsMap = scs.getSystemSecuredValues(scsKey);
			// A missing field leaves the password null; the key derivation then throws, and the
			// exception is reported in error.
			final String key = scsMap.get(_scsField);
			// Iteration counts of zero or less, and key lengths under 128, fall back to the
			// defaults in AES. Input that decodes to fewer than 48 bytes makes this return null,
			// so the record shows success true with a null value.
			decText = new AES(cipher, encoding).decrypt(valueToDecrypt, key, secretKeyAlg, iterations, keyLength);
			success = true;
		} catch (Exception e) {
			LOG.error("Error decrypting value", e);
			err = "Error decrypting value: " + e.getLocalizedMessage();
		} finally {
			obj.put("value", tf.createString(decText));
			obj.put("success", tf.createBoolean(success));
			obj.put("error", tf.createString(err));
		}

		return tf.toTypedValue(obj);
	}
}

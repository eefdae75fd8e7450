/*
 * Exposes password-based encryption as a scripting function. It reads a password from a secured
 * credential entry, derives the AES key with the optional algorithm, iteration count and key
 * length, and returns the encoded salt-IV-ciphertext blob in a record with value, success and
 * error fields. A fresh salt and IV on each call make repeated encryptions of the same text
 * differ. Decryption must use identical settings, since only the salt and IV travel in the blob.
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
public class PasswordEncryptText {

	protected static final Logger LOG = Logger.getLogger(PasswordEncryptText.class);
	
	@Function
	public TypedValue passwordencrypttext(SecureCredentialsStore scs, TypeService ts, 
			@Parameter(required = true) String valueToEncrypt, 
			@Parameter(required = true) String scsKey,
			@Parameter(required = false) String scsField,
			@Parameter(required = false) String cipher,
			@Parameter(required = false) String encoding,
			@Parameter(required = false) String secretKeyAlg,
			@Parameter(required = false) int iterations,
			@Parameter(required = false) int keyLength) {
		// Defaults to the "password" field of the credential entry.
		final String _scsField = scsField != null && scsField.length() != 0 ? scsField : "password";

		final AppianTypeFactory tf = AppianTypeFactory.newInstance(ts);
		// result object holding value, success and error
		final AppianObject obj = (AppianObject) tf.createElement(94L);

		String encText = null;
		boolean success = false;
		String err = null;
		
		try {
			final Map<String, String> scsMap = scs.getSystemSecuredValues(scsKey);
			final String key = scsMap.get(_scsField);
			// Zero or negative iterations and key lengths under 128 are replaced by 65,536 and 256
			// in AES.generatePasswordKeySpec.
			encText = new AES(cipher, encoding).encrypt(valueToEncrypt, key, secretKeyAlg, iterations, keyLength);
			success = true;
		} catch (Exception e) {
			LOG.error("Error encrypting value", e);
			err = "Error encrypting value: " + e.getLocalizedMessage();
		} finally {
			obj.put("value", tf.createString(encText));
			obj.put("success", tf.createBoolean(success));
			obj.put("error", tf.createString(err));
		}

		return tf.toTypedValue(obj);
	}

}

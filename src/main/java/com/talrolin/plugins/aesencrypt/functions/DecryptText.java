/*
 * Exposes key-and-IV decryption as a scripting function. It looks up a key string in a secured
 * credential entry, decrypts with AES using the given IV, cipher and encoding, and returns a
 * record with value, success and error fields. Every exception is caught and logged, so a failure
 * becomes part of the result instead of propagating to the script.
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
public class DecryptText {

	protected static final Logger LOG = Logger.getLogger(EncryptText.class);
	
	@Function
	public TypedValue decrypttext(SecureCredentialsStore scs, TypeService ts, 
			@Parameter(required = true) String valueToDecrypt, 
			@Parameter(required = true) String iv,
			@Parameter(required = true) String scsKey,
			@Parameter(required = false) String scsField,
			@Parameter(required = false) String cipher,
			@Parameter(required = false) String encoding) {
		final AppianTypeFactory tf = AppianTypeFactory.newInstance(ts);
		// result object holding value, success and error
		final AppianObject obj = (AppianObject) tf.createElement(94L);

		String decText = null;
		boolean success = false;
		String err = null;
		// A null or empty field name means the key is read from the entry's "key" field.
		final String _scsField = scsField != null && scsField.length() != 0 ? scsField : "key";
		
		try {
			final Map<String, String> scsMap = scs.getSystemSecuredValues(scsKey);
			// If the field is absent the key is null, and AES.crypt throws "Key must not be null",
			// which ends up in the error field.
			final String key = scsMap.get(_scsField);
			decText = new AES(cipher, encoding).decrypt(valueToDecrypt, key, iv);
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

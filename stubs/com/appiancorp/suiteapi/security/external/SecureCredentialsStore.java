// Stand-in for the host's SDK interface, written from this project's callers.
package com.appiancorp.suiteapi.security.external;

import java.util.Map;

/** The host's secure credentials store: the fields and values held under a system key. */
public interface SecureCredentialsStore {
	Map<String, String> getSystemSecuredValues(String externalSystemKey);
}

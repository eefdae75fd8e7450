// Stand-in for the host's SDK interface, written from this project's callers.
package com.appiancorp.suiteapi.type;

/** The host's type service, handed to functions; this project only passes it on. */
public interface TypeService {
}

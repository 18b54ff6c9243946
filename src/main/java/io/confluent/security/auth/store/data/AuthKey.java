package io.confluent.security.auth.store.data;

/** The key of an entry of the auth store. */
public interface AuthKey {
}

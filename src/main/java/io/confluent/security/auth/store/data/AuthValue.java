package io.confluent.security.auth.store.data;

/** The value of an entry of the auth store. */
public interface AuthValue {
}

package io.confluent.security.auth.store.data;

/** The value of a {@link GroupKey}: the group exists. */
public class GroupValue implements AuthValue {
}

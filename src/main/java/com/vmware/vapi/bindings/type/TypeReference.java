package com.vmware.vapi.bindings.type;

/**
 * A type that is looked up when it is used, so that definitions can refer to each other and to
 * themselves.
 *
 * @param <T> the type referred to
 */
public interface TypeReference<T extends Type> extends Type {

    /**
     * @return the type referred to
     */
    T resolve();

    /**
     * @return the type that a reference refers to, or any other type as it is
     */
    static Type resolved(Type type) {
        return type instanceof TypeReference ? ((TypeReference<?>) type).resolve() : type;
    }
}

/* Stand-in for React Native (the host that loads these modules and views); see README.md. */
package com.facebook.react.bridge;

/** The JavaScript promise of a call; the host hands it in. */
public interface Promise {
    void resolve(Object value);

    void reject(String message);

    void reject(Throwable reason);

    void reject(String code, String message);

    void reject(String code, Throwable reason);
}

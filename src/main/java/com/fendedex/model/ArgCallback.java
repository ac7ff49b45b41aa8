/*
 * Generic one-argument callback the SDK uses to report results back to callers.
 */
package com.fendedex.model;

/**
 * A callback that takes one argument.
 */
public interface ArgCallback<T> {
    void callback(T args);
}

package com.polidea.rxandroidble.internal;

import android.support.annotation.RestrictTo;

import com.polidea.rxandroidble.internal.operations.Operation;

import rx.Observable;

/**
 * A class providing scheduling for specified operations
 */
public interface RxBleRadio {

    /**
     * Queues a specific operation in the radio.
     *
     * @param operation an operation which should be queued
     * @return an observable which is emitted when the operation execution is ended
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    <T> Observable<T> queue(Operation<T> operation);
}

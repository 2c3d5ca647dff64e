/*
 * request() returns nothing; the results come out on the shared static subject.
 */
package com.obrinex.gdpr.request;

import io.reactivex.subjects.PublishSubject;

public interface GDPRRequest {

    /**
     * Shared by every requester: each set of parameters that arrives from the privacy server.
     */
    PublishSubject<GDPRParams> arrivalOfParameters = PublishSubject.create();

    void request();
}

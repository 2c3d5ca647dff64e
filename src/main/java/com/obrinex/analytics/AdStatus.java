/*
 * A class-wide BehaviorSubject, fed from class load by direct events and by missed_event entries
 * with that id. Every instance and every late subscriber therefore gets the last status at once.
 */
package com.obrinex.analytics;

import com.obrinex.rxbase.Rx;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The latest "ad_status_changed" value ("nothing" or "all") published on the framework bus.
 */
public class AdStatus {

    private static final BehaviorSubject<String> adStatus = BehaviorSubject.create();

    static {
        Observable.merge(
                Rx.subscribe("ad_status_changed", String.class),
                Rx.subscribe("missed_event").filter(map -> map.get("id").equals("ad_status_changed")).map(map -> (String) map.get("value"))
        ).subscribe(adStatus::onNext);
    }

    public Observable<String> getAdStatus() {
        return adStatus;
    }
}

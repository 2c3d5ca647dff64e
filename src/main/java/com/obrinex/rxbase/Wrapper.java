/*
 * Shared state of every module: keysJson replays the latest keys string to late subscribers, and
 * activity is a plain mutable field written from outside.
 */
package com.obrinex.rxbase;

import android.app.Activity;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Base of the framework's modules. Framework.init creates a module, sets its activity and then
 * emits the keys JSON, so a module built from keysJson sees the activity already set.
 */
public abstract class Wrapper {

    public final BehaviorSubject<String> keysJson = BehaviorSubject.create();
    public Activity activity;
}

package com.ad.dummywrapper;

import com.ad.wrapper.Wrapper;

/**
 * The ad-network module of a build that has no ad network: it takes part in the lifecycle and
 * does nothing.
 */
public class DummyWrapper extends Wrapper {
}

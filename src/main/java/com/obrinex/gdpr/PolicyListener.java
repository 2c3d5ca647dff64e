/*
 * Each callback except ready and shown receives, as a string, the policy field it concerns.
 */
package com.obrinex.gdpr;

/**
 * Implemented by the game and added through GDPRManager.addPolicyListener.
 */
public interface PolicyListener {

    void onPolicyAccepted(String field);

    void onPolicyError(String field);

    void onPolicyRevoked(String field);

    void onPolicyReady();

    void onPolicyShown();
}

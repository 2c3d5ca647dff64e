/*
 * Keeps the GDPR policy state in six BehaviorSubjects that are fed by event-bus subscriptions made
 * in the static initializer when the class first loads. The first app_json event decides whether
 * the host manages the policy itself, policy_ready and policy_accepted record readiness and
 * accepted policy types, and policy_shown and policy_closed track whether the policy is on screen.
 * Callers read the latest values through isClose and isNeedBasePolicyShow, and ask for the policy
 * screens through showPolicy and showRegisterPolicy, which publish local events.
 */
package com.ad.wrapper;

import com.mirorix.utils.Logger;

import java.util.Map;

import org.json.JSONObject;

import rx.exceptions.OnErrorNotImplementedException;
import rx.subjects.BehaviorSubject;

/**
 * implementation GDPR support
 */
public class GDPR {

  static final String TAG = "GDPR";

  /**
   * Each subject holds its latest value, so getValue answers at once; policyClosedStatus starts as
   * true and every other flag starts as false.
   */
  static BehaviorSubject<Boolean> policyReady = BehaviorSubject.create(false);
  static BehaviorSubject<Boolean> basePolicyAcceptStatus = BehaviorSubject.create(false);
  static BehaviorSubject<Boolean> registerPolicyAcceptStatus = BehaviorSubject.create(false);
  static BehaviorSubject<Boolean> policyClosedStatus = BehaviorSubject.create(true);
  static BehaviorSubject<Boolean> isCustomManage = BehaviorSubject.create(false);
  static BehaviorSubject<Boolean> showOnStart = BehaviorSubject.create(false);

  /**
   * Calling it forces class initialization, which runs the static block below; the body itself
   * does nothing.
   */
  static void init() {

  }

  static {
    // Only the first app_json is used, and a missing gdpr_support key gives an empty string, so
    // custom management stays false.
    Rx
      .subscribe("app_json", JSONObject.class)
      .take(1)
      .map(GDPR::getGdprSupport)
      .map(GDPR::isCustomSupport)
      .subscribe(GDPR::setCustomManage, GDPR::handleError);
    // show_on_start is stored before policyReady turns true, so a reader that checks readiness
    // sees the matching flag.
    Rx
      .subscribe("policy_ready", JSONObject.class)
      .doOnNext(GDPR::setShowOnStart)
      .subscribe(GDPR::setPolicyReady);
    Rx
      .subscribe("policy_accepted", String.class)
      .subscribe(GDPR::onPolicyAccepted);
    // The request is forwarded to the local show event only while custom management is on;
    // otherwise it is dropped.
    Rx
      .subscribe("show_policy_content")
      .filter(GDPR::getCustomManage)
      .subscribe(GDPR::onShowPolicyContent);
    Rx
      .subscribe("show_register_policy_content")
      .subscribe(GDPR::onShowRegisterPolicyContent);
    Rx
      .subscribe("policy_closed")
      .subscribe(GDPR::onPolicyClosed);
    Rx
      .subscribe("policy_shown")
      .subscribe(GDPR::onPolicyShown);
    // skip(1) passes over the initial false, so policy_none is published only when a policy_ready
    // event carries a false or missing show_on_start.
    showOnStart
      .skip(1)
      .filter(GDPR::negate)
      .subscribe(GDPR::onPolicyNone);
  }

  private static String getGdprSupport(JSONObject appJson) { return appJson.optString("gdpr_support"); }

  private static Boolean isCustomSupport(String gdprSupport) { return gdprSupport.equals("custom"); }

  private static void setCustomManage(Boolean customManage) { isCustomManage.onNext(customManage); }

  private static void handleError(Throwable e) { throw new OnErrorNotImplementedException(e); }

  private static void setShowOnStart(JSONObject policy) { showOnStart.onNext(policy.optBoolean("show_on_start")); }

  private static void setPolicyReady(JSONObject m) { policyReady.onNext(true); }

  private static void onPolicyAccepted(String policy) { setPolicyStatus(policy); }

  private static Boolean getCustomManage(Map m) { return isCustomManage.getValue(); }

  private static void onShowPolicyContent(Map m) { showPolicy(); }

  private static void onShowRegisterPolicyContent(Map m) { showRegisterPolicy(); }

  private static void onPolicyClosed(Map m) { policyClosedStatus.onNext(true); }

  private static void onPolicyShown(Map m) { policyClosedStatus.onNext(false); }

  private static Boolean negate(Boolean value) { return !value; }

  private static void onPolicyNone(Boolean m) { Rx.publish("policy_none", TAG); }

  /**
   * Only base and register change state; any other type is logged as a warning and otherwise
   * ignored.
   */
  private static void setPolicyStatus(String policy) {
    switch (policy) {
      case "base":
        basePolicyAcceptStatus.onNext(true);
        break;
      case "register":
        registerPolicyAcceptStatus.onNext(true);
        break;
      default:
        Logger.w(TAG, String.format("Type policy '%s' not found", policy));
        break;
    }
  }

  static void showPolicy() { Rx.publish("show_policy_content_local", TAG); }

  static void showRegisterPolicy() { Rx.publish("show_register_policy_content_local", TAG); }

  static boolean isClose() { return policyClosedStatus.getValue(); }

  /**
   * True only if the policy is ready, the base policy is not accepted, management is not custom
   * and show_on_start was true; any one failing condition gives false.
   */
  static Boolean isNeedBasePolicyShow() {
    return !isAcceptBasePolicy() && availableBasePolicy() && !isCustomManage.getValue() && showOnStart.getValue();
  }

  private static boolean availableBasePolicy() {
    return policyReady.getValue();
  }

  private static boolean isAcceptBasePolicy() {
    return basePolicyAcceptStatus.getValue();
  }


}

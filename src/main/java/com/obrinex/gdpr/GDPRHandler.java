/*
 * Tracks user consent for a "base" policy and a "register" policy, keeping the shared state in
 * static BehaviorSubjects that every instance reads and writes. Parameters come from
 * GDPRRequest.arrivalOfParameters, either directly or after a "gdpr_error_response" event. The
 * first set marks the handler ready, stores the document URLs and publishes "policy_ready". Accept
 * and show requests travel over the Rx event bus: "policy_accepted" updates the status subjects
 * and preferences, and show events open content through the Presenter. The constructor only stores
 * collaborators, so nothing happens until init() runs.
 */
package com.obrinex.gdpr;

import android.app.Activity;
import android.os.Bundle;

import com.obrinex.gdpr.activity.GDPRBaseActivity;
import com.obrinex.gdpr.activity.GDPRRegisterActivity;
import com.obrinex.gdpr.preference.GDPRPreferenceApi;
import com.obrinex.gdpr.request.GDPRParams;
import com.obrinex.gdpr.request.GDPRRequest;
import com.obrinex.gdpr.support.SupportParameters;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;
import com.mirorix.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import org.json.JSONException;
import org.json.JSONObject;

final public class GDPRHandler implements Facade {
  static final String TAG = "eco-gdpr-manager-static";
  /**
   * Both parameter subjects are filled by handleReady's two racing pipelines. Each pipeline stops
   * when the other emits, so readers check gdprParams first and fall back to
   * gdprParamsSuccessAfterError.
   */
  static BehaviorSubject<GDPRParams> gdprParams = BehaviorSubject.create();
  static BehaviorSubject<GDPRParams> gdprParamsSuccessAfterError = BehaviorSubject.create();
  static BehaviorSubject<Boolean> gdprBaseStatus = BehaviorSubject.create();
  static BehaviorSubject<Boolean> gdprRegisterStatus = BehaviorSubject.create();
  static BehaviorSubject<Boolean> authGdpr = BehaviorSubject.create();
  static BehaviorSubject<Boolean> policyReadyStatus = BehaviorSubject.createDefault(false);
  static BehaviorSubject<String> registerText = BehaviorSubject.createDefault("");
  /**
   * Starts as false so that getValue() in the show filters and in isPolicyReady returns a boolean
   * before any parameters arrive.
   */
  private static BehaviorSubject<Boolean> gdprReady = BehaviorSubject.createDefault(false);
  public static final String GDPR_ERROR_RESPONSE = "gdpr_error_response";
  private static BehaviorSubject<Activity> activityBH= BehaviorSubject.create();
  static {
    // Runs once per class load and keeps the latest created or resumed activity for showDefault.
    // distinctUntilChanged drops the resume that directly follows the create of the same activity,
    // so each activity is emitted once.
    Observable.merge(
        ActivityCallback.onCreated, ActivityCallback.onResumed

    ).distinctUntilChanged().subscribe(a -> {
      activityBH.onNext(a);
    });
  }
  private final GDPRRequest gdprRequest;
  private final Presenter presenter;
  private GDPRPreferenceApi gdprPreferenceStorage;
  private final SupportParameters parameters;

  GDPRHandler(GDPRPreferenceApi gdprPreferenceStorage,
              SupportParameters parameters,
              Presenter presenter, GDPRRequest request) {

    this.gdprPreferenceStorage = gdprPreferenceStorage;
    this.parameters = parameters;
    this.presenter = presenter;
    this.gdprRequest = request;
  }


  /**
   * The order matters. showDefault ends by calling loadFromPreference, which seeds gdprBaseStatus
   * and gdprRegisterStatus. The later take(1) pipelines therefore see the stored acceptance as
   * their first value.
   */
  void init() {
    //устанвливаем параметр определяющий жестость запроса на регистрацию
    setAuth();
    //показывем контент в соответствии с настройками
    showDefault();

    handleReady();
    gdprBase();
    gdprBaseRequest();
    gdprBaseAccepted();
    gdprBaseShow();

    gdprRegister();
    gdprRegisterRequest();
    gdprRegisterAccepted();
    gdprRegisterShow();
  }


  /**
   * authGdpr must hold a value before gdprRegisterRequest zips with it and before gdprRegisterShow
   * reads it with getValue().
   */
  private void setAuth() {
    authGdpr.onNext(parameters.isAuthGdpr());
  }

  /**
   * Two sources race to supply parameters: a direct arrival, or an arrival that follows an error
   * event. The takeUntil on each pipeline cancels the other as soon as one emits, and take(1)
   * keeps only one value.
   */
  void handleReady() {
    GDPRRequest.arrivalOfParameters
        .observeOn(Schedulers.io())
        .doOnNext(gdprParams::onNext)
        .takeUntil(gdprParamsSuccessAfterError)
        .take(1)
        .subscribe();

    Rx.subscribeOnComputation(GDPR_ERROR_RESPONSE)
        .flatMap(event -> gdprRequest.arrivalOfParameters)
        .observeOn(Schedulers.io())
        .doOnNext(gdprParamsSuccessAfterError::onNext)
        .takeUntil(gdprParams)
        .take(1)
        .subscribe();

    // Readiness side effects run once, for whichever source wins. They run on the io scheduler so
    // that preference writes stay off the emitting thread.
    Observable.merge(gdprParamsSuccessAfterError, gdprParams)
        .take(1)
        .observeOn(Schedulers.io())
        .doOnNext(params -> gdprReady.onNext(true))
        .doOnNext(params -> policyReadyStatus.onNext(true))
        .doOnNext(par -> registerText.onNext(par.getRegisterText()))
        .doOnNext(this::saveGdprParams)
        .doOnNext(this::sendReadyStatusToEvent)
        .doOnNext(par -> {
          // When parameters say the policy is not shown on start, the base policy is announced as
          // accepted without asking the user.
          if (!par.getShowOnStart()) {
            Rx.publish("non_eu_policy_accepted", TAG, "base");

          }
        })
        .subscribe(params -> {

            },
            e -> {

            });
  }

  /**
   * withLatestFrom drops "base" acceptances that arrive before gdprReady is true. take(1) then
   * handles only the first acceptance made after readiness.
   */
  void gdprBase() {
    Rx.subscribe("policy_accepted", String.class)
        .filter(t -> t.equals("base"))
        .withLatestFrom(gdprReady.filter(r -> r), (type, ready) -> type)
        .take(1)
        .flatMap(type -> Observable.merge(gdprParamsSuccessAfterError, gdprParams).take(1))
        .doOnNext(params -> gdprBaseStatus.onNext(true))
        .doOnNext(params -> saveAcceptedStatusBasePrivacy(params.getShowOnStart()))
        .subscribe(
            params -> {

            },
            error -> {

            });
  }

  /**
   * The first status value comes from preferences. If it is true, the stored acceptance is
   * rebroadcast as "policy_accepted" so that other listeners learn of it.
   */
  void gdprBaseAccepted() {
    gdprBaseStatus
        .take(1)
        .filter(r -> r)
        .doOnNext(s -> Rx.publish("policy_accepted", TAG, "base"))
        .subscribe(
            s -> {

            },
            e -> {

            });
  }

  /**
   * When the stored base status is false, parameters are requested from the server.
   * gdprRegisterRequest may trigger the same request.
   */
  void gdprBaseRequest() {
    gdprBaseStatus
        .take(1)
        .filter(r -> !r)
        .doOnNext(s -> gdprRequest.request())
        .subscribe(
            s -> {

            },
            e -> {
            });
  }

  /**
   * Reads gdprBaseStatus with getValue(), so loadFromPreference must already have seeded it.
   */
  void gdprBaseShow() {
    Rx.subscribe("show_policy_content")
        .doOnNext(obj -> {
          // Example: gdprParams is empty and the error-path params have showOnStart false, so the
          // result is true and "non_eu_policy_accepted" is published.
          boolean notShownOnStart = gdprParams.hasValue() ? !gdprParams.getValue().getShowOnStart() : gdprParamsSuccessAfterError.hasValue() && !gdprParamsSuccessAfterError.getValue().getShowOnStart();
          if (gdprBaseStatus.getValue().equals(true)) {
            Rx.publish("policy_accepted", TAG, "base");

          } else if (notShownOnStart) {
            Rx.publish("non_eu_policy_accepted", TAG, "base");
          }
        })
        .withLatestFrom(Observable.merge(gdprParamsSuccessAfterError, gdprParams).take(1), (o, params) -> o)
        .filter(o -> gdprReady.getValue())
        .doOnError(e -> Rx.publish("policy_error", TAG, "base"))
        .filter(o -> !gdprBaseStatus.getValue())
        .flatMap(s -> Observable.merge(gdprParamsSuccessAfterError, gdprParams).take(1))
        .filter(GDPRParams::getShowOnStart)
        .doOnNext(params -> showPrivacyContent("base", params))
        .subscribe(
            params -> {

            },
            e -> Logger.e(TAG, "show base policy content error")
        );
  }


  /**
   * Register acceptance needs no readiness check, unlike gdprBase. The first "register" acceptance
   * is stored at once.
   */
  void gdprRegister() {
    Rx.subscribe("policy_accepted", String.class)
        .filter(t -> t.equals("register"))
        .take(1)
        .doOnNext(s -> gdprRegisterStatus.onNext(true))
        .doOnNext(s -> gdprPreferenceStorage.setRegisterPolicyAcceptStatus())
        .subscribe(
            s -> {

            },
            e -> {

            });


  }

  private void gdprRegisterAccepted() {
    gdprRegisterStatus
        .take(1)
        .filter(r -> r)
        .doOnNext(s -> Rx.publish("policy_accepted", TAG, "register"))
        .subscribe(
            s -> {

            },
            e -> {

            });
  }

  private void gdprRegisterRequest() {


    // zipWith pairs the first register status with the first true value of authGdpr. When
    // authorization consent is off, nothing is ever requested.
    gdprRegisterStatus
        .take(1)
        .zipWith(authGdpr
            .filter(v -> v), (registerStatus, auth) -> registerStatus)
        .doOnNext(aBoolean -> Logger.d(TAG, "registerStatus = " + aBoolean + "\t" +
            " auth = " + authGdpr.getValue()))
        .filter(registerStatus -> !registerStatus)
        .doOnNext(s -> gdprRequest.request())
        .subscribe(
            s -> {

            },
            e -> Logger.e(TAG, "request to policy error")
        );

  }

  /**
   * Content opens only when parameters are ready, authorization consent is on and the register
   * policy is not yet accepted. An already accepted policy is instead rebroadcast as accepted.
   */
  void gdprRegisterShow() {
    Rx.subscribe("show_register_policy_content")
        .doOnNext(s -> {

          if (gdprRegisterStatus.getValue().equals(true)) {
            Rx.publish("policy_accepted", TAG, "register");
          }

        })
        .filter(o -> gdprReady.getValue())
        .doOnError(e -> Rx.publish("policy_error", TAG, "register"))
        .filter(s -> authGdpr.getValue())
        .filter(s -> !gdprRegisterStatus.getValue())
        .flatMap(s -> Observable.merge(gdprParamsSuccessAfterError, gdprParams).take(1))
        .doOnNext(params -> showPrivacyContent("register", params))
        .subscribe(
            s -> {

            },
            e -> Logger.e(TAG, "show register policy content error")
        );


  }

  /**
   * Payload shape: {"show_on_start": true|false}. If put fails, the event is still published with
   * an empty object.
   */
  private void sendReadyStatusToEvent(GDPRParams params) {
    JSONObject dataBack = new JSONObject();
    try {
      dataBack.put("show_on_start", params.getShowOnStart());
    } catch (JSONException e) {
      e.printStackTrace();
      Logger.e(TAG, "Ошибка при отправке POLICY_READY" + e.getMessage());
    }
    Rx.publish("policy_ready", TAG, dataBack);
  }


  /**
   * Acceptance is stored only when the policy is shown on start. Otherwise isBasePolicyAccepted
   * stays false, and isBasePolicyRequired relies on the parameters instead.
   */
  private void saveAcceptedStatusBasePrivacy(boolean showOnStart) {
    if (showOnStart) {
      gdprPreferenceStorage.setBasePolicyAcceptStatus();
    }
  }

  /**
   * Republishes the URLs to bus listeners and persists them, so the URL getters return them after
   * a restart.
   */
  private void saveGdprParams(GDPRParams p) {
    Rx.publish("privacy_url", TAG, p.getPrivacyUrl());
    Rx.publish("eula_url", TAG, p.getEulaUrl());
    Rx.publish("tos_url", TAG, p.getTosUrl());


    gdprPreferenceStorage.savePrivacyUrl(p.getPrivacyUrl());
    gdprPreferenceStorage.saveEulaUrl(p.getEulaUrl());
    gdprPreferenceStorage.saveTosUrl(p.getTosUrl());
  }


  void showDefault() {
    // Emits parameters for the default display from three sources: the first value, a re-emission
    // each time a non-GDPR activity is created or resumed, and the error-path parameters. The
    // skip(1) drops the combined stream's first value, which duplicates the direct gdprParams or
    // error-path emission.
    Observable.merge(

        gdprParams,

        Observable.combineLatest(
            Observable.merge(gdprParamsSuccessAfterError, gdprParams).take(1),
            activityBH
                .filter(a -> !a
                    .getLocalClassName()
                    .equals(GDPRBaseActivity.class.getCanonicalName()))
                .filter(a -> !a.
                    getLocalClassName()
                    .equals(GDPRRegisterActivity.class.getCanonicalName())),
            (params, activity) -> params
        ).skip(1),

        gdprParamsSuccessAfterError
    )
        .takeUntil(gdprBaseStatus.filter(r -> r))
        .observeOn(Schedulers.computation())
        .subscribeOn(Schedulers.computation())

        .filter(params -> params.getShowOnStart())
        .filter(params -> !gdprBaseStatus.getValue())
        .filter(o -> isDefaultPrivacyShown())
        .doOnNext(params -> Rx.publish("default_ready", TAG, true))
        .doOnNext(params -> showPrivacyContent("base", params))
        .subscribe(
            params -> {
              Logger.d(TAG, "show default privacy content");
            }
        );


    // Called after the default pipeline is subscribed. A stored acceptance of true then reaches
    // takeUntil and ends the pipeline before anything is shown.
    loadFromPreference();
  }

  /**
   * Putting the constant first keeps a null support mode from throwing.
   */
  private boolean isDefaultPrivacyShown() {
    return "default".equals(parameters.getGdprSupport());
  }

  /**
   * Seeds the status subjects and republishes the stored URLs, so listeners get values before the
   * network parameters arrive.
   */
  private void loadFromPreference() {
    gdprBaseStatus.onNext(gdprPreferenceStorage.getBasePolicyAcceptStatus());
    gdprRegisterStatus.onNext(gdprPreferenceStorage.getRegisterPolicyAcceptStatus());

    Rx.publish("privacy_url", TAG, gdprPreferenceStorage.getPrivacyUrl());
    Rx.publish("eula_url", TAG, gdprPreferenceStorage.getEulaUrl());
    Rx.publish("tos_url", TAG, gdprPreferenceStorage.getTosUrl());
  }

  @Override
  public void showPolicyContent() {
    // Only the "custom" support mode lets callers open base content on demand. In "default" mode,
    // showDefault opens it instead.
    if (parameters.getGdprSupport().equals("custom")) {
      Rx.publish("show_policy_content", TAG);
    }
  }

  @Override
  public void showRegisterPolicyContent() {
    // Without authorization consent, no event is published, and gdprRegisterShow would filter it
    // out anyway.
    if (parameters.isAuthGdpr()) {
      Rx.publish("show_register_policy_content", TAG);
    }
  }

  @Override
  public String getRegisterText() {
    return registerText.getValue();
  }

  @Override
  public String getPrivacyUrl() {
    return gdprPreferenceStorage.getPrivacyUrl();
  }

  @Override
  public String getEulaUrl() {
    return gdprPreferenceStorage.getEulaUrl();
  }

  @Override
  public String getTosUrl() {
    return gdprPreferenceStorage.getTosUrl();
  }

  @Override
  public boolean isPolicyReady() {
    return gdprReady.getValue();
  }

  @Override
  public boolean isRegisterPolicyAccepted() {
    return gdprPreferenceStorage.getRegisterPolicyAcceptStatus();
  }

  @Override
  public boolean isBasePolicyAccepted() {
    return gdprPreferenceStorage.getBasePolicyAcceptStatus();
  }
  @Override
  public boolean isBasePolicyRequired () {
    // Prefers gdprParams, then the error-path params, and defaults to true before any parameters
    // arrive. Example: no params and no stored acceptance gives true, while a stored acceptance
    // always gives false.
    boolean basePolicy = gdprParams.hasValue()?gdprParams.getValue().getShowOnStart():gdprParamsSuccessAfterError.hasValue()?gdprParamsSuccessAfterError.getValue().getShowOnStart():true;
    return gdprPreferenceStorage.getBasePolicyAcceptStatus()?false:basePolicy;
  }

  @Override
  public boolean isRegisterPolicyRequired() {

    // A stored register acceptance wins; otherwise the policy is required exactly when
    // authorization consent is enabled.
    return gdprPreferenceStorage.getRegisterPolicyAcceptStatus() ? false : parameters.isAuthGdpr();
  }

  @Override
  public void acceptBasePolicy() {
    // As with showPolicyContent, manual base acceptance works only in "custom" mode. Register
    // acceptance below has no such check.
    if (parameters.getGdprSupport().equals("custom")) {
      Rx.publish("policy_accepted", TAG, "base");
    }
  }

  @Override
  public void acceptRegisterPolicy() {
    Rx.publish("policy_accepted", TAG, "register");
  }

  @Override
  public String getBaseText() {
    // Returns an empty string until one of the parameter sources has emitted.
    return gdprParams.hasValue()?gdprParams.getValue().getStartText():gdprParamsSuccessAfterError.hasValue()?gdprParamsSuccessAfterError.getValue().getStartText():"";
  }


  /**
   * Packs the parameter texts and button labels into the Bundle keys that the Presenter reads.
   * type is either "base" or "register" at every call site.
   */
  void showPrivacyContent(String type, GDPRParams params) {
    Bundle extras = new Bundle();
    extras.putString("privacy_url", params.getPrivacyUrl());
    extras.putString("start_text", params.getStartText());
    extras.putString("key_link", params.getKeyLink());
    extras.putString("title", params.getTitle());
    extras.putString("type", type);
    extras.putString("agree_button", params.getAgreeButton());
    extras.putString("disagree_button", params.getDisagreeButton());
    extras.putString("ok_button", params.getOkButton());
    extras.putString("back_button", params.getBackButton());
    extras.putString("button_mode", params.getButtonMode());

    presenter.showPrivacyContent(extras);
  }


}

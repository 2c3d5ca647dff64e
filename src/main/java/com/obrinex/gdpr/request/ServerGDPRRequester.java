/*
 * Fetches GDPR parameters from a privacy server and publishes them. The first request() call
 * starts a fetch from the main privacy domain on the io scheduler. The response body is parsed as
 * JSON into a map, validated and built into GDPRParams, which are pushed to arrivalOfParameters.
 * Failures loop back through resetPolicyRequest: an HTTP error on the main domain retries once on
 * the reserve domain, and any other error schedules a retry on the main domain after ten seconds.
 */
package com.obrinex.gdpr.request;

import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.utils.DictionaryUtils;
import com.mirorix.utils.Logger;
import com.mirorix.rest.HttpException;
import com.mirorix.rest.HttpRequester;
import com.mirorix.rest.Response;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This class retrieve gdpr parameters from privacy server
 *
 * */
public final class ServerGDPRRequester implements GDPRRequest {

    private static final String TAG = "eco-gdpr-request";
    /**
     * Each domain pushed here starts a new fetch, and errorHandling feeds it to drive both the
     * fallback and the timed retries.
     */
    private final PublishSubject<String> resetPolicyRequest = PublishSubject.create();
    private final RequestData requestData;
    private PublishSubject<Object> request = PublishSubject.create();

    /**
     * Constructor.
     *
     * @param requestData request parameters
     */
    public ServerGDPRRequester(RequestData requestData) {
        this.requestData = requestData;
        // Only the first request() emission passes take(1), so later calls never start another
        // fetch through this subject.
        request
                .take(1) //get only first request
                .observeOn(Schedulers.io())
                .throttleFirst(10L, TimeUnit.SECONDS)
                .doOnNext(o -> this.resetGDPRParamsObservable(requestData.getMainPrivacyDomain()))
                .subscribe(
                        o -> {
                        },
                        e -> Logger.e(TAG, e)
                );
        resetPolicyRequest
                .observeOn(Schedulers.io())
                .doOnNext(s -> Logger.v(TAG, "Reset request to policy with url= " + s))
                .subscribe(this::resetGDPRParamsObservable);
    }

    @Override
    public void request() {
        // The emitted value is ignored, and only the signal matters.
        request.onNext("");
    }

    private void resetGDPRParamsObservable(String domain) {

        // The chain has no subscribeOn, so it runs on the thread that called this method, which is
        // an io thread for both subjects.
        Single
                .just(new HttpRequester())
                .map(requester -> requester.create(GDPRApi.class))
                .map(gdprApi -> gdprApi.getData(
                        domain,
                        requestData.getLanguage(),
                        requestData.getPublicApiKey())
                )
                .flatMap(this::responseToParams)
                .doOnSuccess(arrivalOfParameters::onNext)
                .subscribe(
                        params -> {
                        },
                        e -> errorHandling(domain, e)
                );
    }

    /**
     * Handle error
     *
     * @param domain error domain
     * @param e      error
     */
    private void errorHandling(String domain, Throwable e) {
        Logger.e(TAG, "errorHandling", e);

        if (e instanceof HttpException) {
            // An HTTP error from the reserve domain matches neither branch, so it ends the attempt
            // with no further retry.
            if (domain.equals(requestData.getMainPrivacyDomain())) //fall back to the reserve domain
                this.resetPolicyRequest.onNext(requestData.getReservePrivacyDomain());
        } else {
            // Other failures, including the parsing error from responseToParams, retry the main
            // domain after ten seconds, so each new failure schedules another retry.
            Observable
                    .timer(10L, TimeUnit.SECONDS)
                    .subscribe(
                            aLong -> resetPolicyRequest.onNext(requestData.getMainPrivacyDomain()),
                            e2 -> Logger.e(TAG, e2)
                    );

            Rx.publish("gdpr_error_response", TAG);
        }
    }

    private Single<GDPRParams> responseToParams(Response response) {
        // The body bytes are read as soon as this method is called and decoded with the platform
        // default charset. Errors in JSON parsing or building are rethrown as
        // EcoParametersParsingException tagged gdpr_params_response.
        return Single
                .just(response.body().bytes())
                .map(String::new)
                .doOnSuccess(s -> Logger.v(TAG, "Response with gdpr params : " + s))
                .map(JSONObject::new)
                .map(DictionaryUtils::toMap)
                .map(this::buildParameters)
                .doOnError(e -> Logger.e(TAG, e.getMessage()))
                .onErrorResumeNext(e -> Single.error(
                        new EcoParametersParsingException(e.getMessage(), "gdpr_params_response")));
    }

    private GDPRParams buildParameters(Map<String, Object> map) {
        ParametersBuilder builder = new ParametersBuilder();
        // Validation runs on the raw map before build.
        builder.validateParameters(map);
        return builder.build(map);
    }
}

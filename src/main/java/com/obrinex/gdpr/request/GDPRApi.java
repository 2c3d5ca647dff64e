/*
 * Used through HttpRequester.create: domain becomes the base of the URL and the two annotated
 * arguments become the query, in their declared order.
 */
package com.obrinex.gdpr.request;

import com.mirorix.rest.Query;
import com.mirorix.rest.Response;

import java.io.IOException;

/**
 * The privacy server's one call: GET {domain}?lang=..&public_api_key=.. answers the texts and
 * URLs of the policy as a JSON object.
 */
public interface GDPRApi {

    Response getData(String domain, @Query("lang") String language, @Query("public_api_key") String publicApiKey) throws IOException;
}

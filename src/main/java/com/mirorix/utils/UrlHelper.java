/*
 * Classifies url strings as web or Play store links, follows HTTP redirects to where a url ends,
 * and converts Google Play urls between their market-scheme and web forms. getFinalUrl opens one
 * connection per hop and recurses with a shrinking hop budget; a failure is logged and the url of
 * the failing hop comes back. GooglePlay.parseUrl works on plain string prefixes, not parsed Uris.
 */
package com.mirorix.utils;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

public class UrlHelper {

	public static final String TAG = "SSDLOG-utils-uh";
	//Google play
	private static final String MARKET = "market";
	private static final String PLAY_GOOGLE_COM = "play.google.com";
	private static final String MARKET_ANDROID_COM = "market.android.com";
	private static final String HTTP_URL_SCHEME = "http";
	private static final String HTTPS_URL_SCHEME = "https";
	// The most redirects followed, as HttpURLConnection's own default.
	private static final int MAX_REDIRECTS = 20;


	public static boolean isWebUrl(String url) {
		if(url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		// A string without a scheme gives false. The match is case-sensitive.
		if(HTTP_URL_SCHEME.equals(uri.getScheme()) || HTTPS_URL_SCHEME.equals(uri.getScheme())) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isMarketUrl(String url) {
		if(url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		return PLAY_GOOGLE_COM.equals(host) || MARKET_ANDROID_COM.equals(host) || MARKET.equals(scheme);
	}

	public static String getFinalUrl(final String url) {
		return getFinalUrl(url, MAX_REDIRECTS);
	}

	private static String getFinalUrl(final String url, int redirects) {
		String resultUrl = url;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Turned off so each 3xx reaches this code and is counted against the hop budget.
			connection.setInstanceFollowRedirects(false); 
			connection.connect();
			int responseCode = connection.getResponseCode();    
			String location = connection.getHeaderField("Location");
			// A 3xx status with a Location header recurses on it, resolved against this url; for
			// example, 302/100 = 3. Past MAX_REDIRECTS hops, this url comes back.
			if(responseCode/100 == 3 && location != null && redirects > 0) {
				resultUrl = getFinalUrl(new URL(connection.getURL(), location).toString(), redirects - 1);
			} else {
				resultUrl = url;
			}
		} catch (Exception e) {
			Logger.e(TAG, "", e);
		}
		Logger.d(TAG, "final url = " + resultUrl);
		return resultUrl;
	}

	public static class GooglePlay {
		/**
		 * Returns the market form and the web form of a Google Play url, or {@code null}
		 * if the url is not a Google Play url.
		 */
		public static String[] parseUrl(String url) {
			// Only market... strings or http(s)://play.google.com... pass; market.android.com
			// urls, accepted by isMarketUrl, give null here.
			if (url == null || !(url.startsWith(MARKET)
					|| url.startsWith("http://" + PLAY_GOOGLE_COM) || url
						.startsWith("https://" + PLAY_GOOGLE_COM))) {
				return null;
			}

			String[] prefixes_market_details = new String[] {
					"http://" + PLAY_GOOGLE_COM + "/store/apps/details",
					"https://" + PLAY_GOOGLE_COM + "/store/apps/details" };
			String[] prefixes_market = new String[] {
					"http://" + PLAY_GOOGLE_COM + "/store/",
					"https://" + PLAY_GOOGLE_COM + "/store/" };
			String[] prefixes_marketShortform_details = new String[] {
					"market://details", "market://" };

			String mobileUrl = "";
			if (url.startsWith(MARKET)) {
				if (url.startsWith(prefixes_marketShortform_details[0])) {
					mobileUrl = prefixes_market_details[0]
							+ url.substring(prefixes_marketShortform_details[0]
									.length());
				} else if (url.startsWith(prefixes_marketShortform_details[1])) {
					mobileUrl = prefixes_market[0]
							+ url.substring(prefixes_marketShortform_details[1]
									.length());
				}
				return new String[] { url, mobileUrl };
			} else {
				for (String prefix : prefixes_market_details) {
					if (url.startsWith(prefix)) {
						mobileUrl = prefixes_marketShortform_details[0]
								+ url.substring(prefix.length());
						break;
					}
				}
				if (mobileUrl.length() == 0) {
					for (String prefix : prefixes_market) {
						if (url.startsWith(prefix)) {
							mobileUrl = prefixes_marketShortform_details[1]
									+ url.substring(prefix.length());
							break;
						}
					}
				}
			}
			return new String[] { mobileUrl, url };
		}
	}
}

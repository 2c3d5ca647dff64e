/*
 * Keeps a list of distinct network names from set_network events and, after each new name,
 * publishes the whole list as a JSON array string on share_network. Names a then b publish ["a"],
 * then ["a","b"].
 */
package com.ad.wrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import rx.exceptions.OnErrorNotImplementedException;

public class Share {
  private static final String TAG = "Share";

  static void init() {
    Rx.subscribe("set_network")
        .map(m -> m.get(Rx.VALUE))
        .cast(String.class)
        .filter(netName -> !shareNetworks.contains(netName))
        .map(s -> shareNetworks.add(s))
        .subscribe(
            b -> Rx.publish("share_network", TAG, new JSONArray(shareNetworks).toString()),
            e -> {
              throw new OnErrorNotImplementedException(e);
            });
  }

  private static List<String> shareNetworks = new ArrayList<>();
}

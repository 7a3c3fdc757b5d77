package com.ralnenor.interfaces;

import org.json.JSONObject;

/**
 * Receives the answer to a request sent to the tokenization service.
 */
public interface RequestCallback {

    void onSuccess(JSONObject response);

    void onFailure(String failureMessage);
}

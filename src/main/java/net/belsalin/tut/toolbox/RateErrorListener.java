package net.belsalin.tut.toolbox;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A rate submit that got no answer fails as a network error.
 */
public class RateErrorListener implements Response.ErrorListener {
    private RateApi.RateCallback callback;

    public RateErrorListener(RateApi.RateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onFailure(ErrorCodes.GenericNetworkError);
    }
}

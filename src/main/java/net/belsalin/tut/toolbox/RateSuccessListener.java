/*
 * Turns the answer to a rate submit into exactly one RateCallback call.
 */
package net.belsalin.tut.toolbox;

import com.android.volley.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the answer to a rate submit: status 0 is a success, anything else fails with the
 * server's message.
 */
public class RateSuccessListener implements Response.Listener<RequestEx.ResponseEx> {
    private RateApi.RateCallback callback;

    public RateSuccessListener(RateApi.RateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(RequestEx.ResponseEx response) {
        try {
            JSONTokener tokener = new JSONTokener(response.data);
            // A top-level value that is not an object, or a missing "status", throws and is
            // reported as JSONParseError.
            JSONObject mainObj = (JSONObject) tokener.nextValue();

            if (mainObj.getInt("status") != 0) {
                throw new RequestEx.ResultError(mainObj.getString("message"));
            }
        } catch (RequestEx.ResultError resultError) {
            callback.onFailure(resultError.getErrorCode());
            return;
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(ErrorCodes.JSONParseError);
            return;
        }

        // onSuccess runs outside the try, so an exception thrown by the callback is not mistaken
        // for a parse error.
        callback.onSuccess();
    }
}

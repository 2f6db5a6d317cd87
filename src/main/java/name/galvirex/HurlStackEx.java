package name.galvirex;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * The toolbox HurlStackEx, honouring name.galvirex.RequestEx as well: its disableRedirect, and
 * its 3xx answers delivered as normal responses (redirectUrl filled). Handles both kinds of
 * RequestEx, so any queue may use it.
 */
public class HurlStackEx extends net.belsalin.tut.toolbox.HurlStackEx {

    @Override
    protected boolean isRedirectDisabled(Request<?> request) {
        if (request instanceof RequestEx)
            return ((RequestEx) request).disableRedirect;
        return super.isRedirectDisabled(request);
    }

    @Override
    protected void deliverRedirect(Request<?> request, NetworkResponse response) {
        if (!(request instanceof RequestEx)) {
            super.deliverRedirect(request, response);
            return;
        }
        final RequestEx req = (RequestEx) request;
        final Response<RequestEx.DetailedResponse> parsed = req.parseNetworkResponse(response);
        postDelivery(req, new Runnable() {
            @Override
            public void run() {
                req.deliverResponse(parsed.result);
            }
        });
    }
}

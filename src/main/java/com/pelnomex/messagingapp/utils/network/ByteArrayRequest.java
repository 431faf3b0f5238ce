/*
 * Fetches a URL with GET and passes the body bytes unchanged to the listener; Volley calls
 * parseNetworkResponse on its worker thread and then deliverResponse with the bytes it returned.
 */
package com.pelnomex.messagingapp.utils.network;

import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * GET request that hands the raw response bytes to the listener. Headers, if given, are sent with
 * the request.
 */
public class ByteArrayRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;
    private final Map<String, String> mHeaders;

    public ByteArrayRequest(String url, Response.Listener<byte[]> listener,
                            Response.ErrorListener errorListener, @Nullable Map<String, String> headers) {
        super(Method.GET, url, errorListener);
        this.mListener = listener;
        this.mHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A given map replaces Volley's default headers instead of adding to them; null keeps the
        // default.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The cache entry built from the response headers lets Volley's cache store and reuse the
        // bytes.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}

/*
 * Sends an optional JSON body and turns the response body into an object of the given class with
 * the app-wide Gson. parseNetworkResponse runs on Volley's worker thread, and what it returns goes
 * either to deliverResponse or, as a ParseError, to the error listener.
 */
package com.pelnomex.messagingapp.utils.network;

import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonParseException;
import com.pelnomex.messagingapp.app.PelnomexApp;

import java.io.UnsupportedEncodingException;

/**
 * Volley request whose response body is JSON parsed with the app's Gson into clazz. A non-null
 * jsonBody is sent as a UTF-8 JSON body.
 */
public class GsonRequest<T> extends Request<T> {

    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=" + PROTOCOL_CHARSET;

    private final String mJsonBody;
    private final Class<T> mClazz;
    private final Response.Listener<T> mListener;

    public GsonRequest(int method, String url, @Nullable String jsonBody, Class<T> clazz,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mJsonBody = jsonBody;
        this.mClazz = clazz;
        this.mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        // A null body means no body is written, as for a plain GET.
        if (mJsonBody == null) {
            return null;
        }
        try {
            return mJsonBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback to the
            // platform default is not expected to run.
            return mJsonBody.getBytes();
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header when it names one, else UTF-8; for
            // example "application/json; charset=ISO-8859-1" decodes as Latin-1.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            T result = PelnomexApp.gson().fromJson(json, mClazz);
            // An empty body parses to null, which is nothing the listeners could use.
            if (result == null) {
                return Response.error(new ParseError(response));
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both a bad header charset and malformed JSON end up in the error listener, never in
            // mListener.
            return Response.error(new ParseError(e));
        } catch (JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}

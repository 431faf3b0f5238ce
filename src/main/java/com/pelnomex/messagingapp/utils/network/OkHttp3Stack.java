/*
 * Carries out Volley requests over OkHttp: executeRequest derives a client with the request's
 * timeout, merges the cache headers with the request's headers, maps Volley's method code to an
 * OkHttp method and body, runs the call synchronously on the calling Volley thread, and wraps
 * status, headers and body stream in a Volley HttpResponse. The single shared OkHttpClient is
 * created on first use under a class lock.
 */
package com.pelnomex.messagingapp.utils.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Volley HTTP stack that sends requests with OkHttp. All stacks share one client, so the queues
 * share its connection pool; each call takes its timeouts from the Volley request.
 */
public class OkHttp3Stack extends BaseHttpStack {

    /**
     * Created on first use by getClient; every instance copies the same reference into mClient.
     */
    private static OkHttpClient sClient;

    private final OkHttpClient mClient;

    public OkHttp3Stack(Context context) {
        // The context is not needed: the client keeps no cache of its own, Volley caches.
        mClient = getClient();
    }

    /**
     * synchronized keeps two stacks created at once on different threads from building two
     * clients.
     */
    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        // newBuilder derives a client that keeps the shared connection pool and dispatcher but has
        // its own timeouts; for example Volley's default 2500 ms applies to connecting, reading
        // and writing each.
        OkHttpClient client = mClient.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());

        // As in Volley's HurlStack, the request's own headers win over the cache headers.
        Map<String, String> headers = new HashMap<>();
        if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }
        // getHeaders may throw AuthFailureError, which leaves executeRequest before any call is
        // made.
        headers.putAll(request.getHeaders());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }

        setMethodAndBody(builder, request);

        // execute blocks until the response headers arrive; a connection or timeout failure
        // surfaces as an IOException thrown to the caller.
        okhttp3.Response response = client.newCall(builder.build()).execute();

        int statusCode = response.code();
        List<Header> responseHeaders = convertHeaders(response.headers());
        ResponseBody body = response.body();
        // Without a body the response is closed here, since Volley gets no stream it could close.
        if (body == null || !hasResponseBody(request.getMethod(), statusCode)) {
            if (body != null) {
                body.close();
            }
            return new HttpResponse(statusCode, responseHeaders);
        }
        // OkHttp reports -1 when the length is unknown; a length over Integer.MAX_VALUE, such as 3
        // GB, is also passed as -1 because HttpResponse takes an int.
        long contentLength = body.contentLength();
        // Volley reads and closes the stream.
        return new HttpResponse(statusCode, responseHeaders,
                contentLength > Integer.MAX_VALUE ? -1 : (int) contentLength, body.byteStream());
    }

    @SuppressWarnings("deprecation")
    private static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            // For this legacy code a post body makes the call a POST, otherwise it is a GET.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
                } else {
                    builder.get();
                }
                break;
            case Request.Method.GET:
                // OkHttp refuses a body on GET, and some callers set one (an empty JSON object).
                builder.get();
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.DELETE:
                // DELETE and OPTIONS may go with or without a body, so a null body stays null.
                builder.method("DELETE", createBodyOrNull(request));
                break;
            case Request.Method.POST:
                builder.post(createBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createBody(request));
                break;
            case Request.Method.PATCH:
                builder.patch(createBody(request));
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", createBodyOrNull(request));
                break;
            case Request.Method.TRACE:
                // TRACE is always sent without a body.
                builder.method("TRACE", null);
                break;
            default:
                // Any other method code fails the request before it is sent.
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * POST, PUT and PATCH must carry a body in OkHttp, so a missing one is sent empty.
     */
    private static RequestBody createBody(Request<?> request) throws AuthFailureError {
        RequestBody body = createBodyOrNull(request);
        return body != null ? body : RequestBody.create(null, new byte[0]);
    }

    private static RequestBody createBodyOrNull(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        if (body == null) {
            return null;
        }
        // The media type comes from getBodyContentType, for example GsonRequest's JSON type or
        // MultipartRequest's boundary type.
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    private static List<Header> convertHeaders(Headers headers) {
        List<Header> result = new ArrayList<>(headers.size());
        for (int i = 0; i < headers.size(); i++) {
            // Copying by index keeps repeated headers, such as several Set-Cookie lines, as
            // separate entries.
            result.add(new Header(headers.name(i), headers.value(i)));
        }
        return result;
    }

    /**
     * Same rule as Volley's HurlStack: HEAD, 1xx, 204 and 304 responses have no body.
     */
    private static boolean hasResponseBody(int requestMethod, int responseCode) {
        return requestMethod != Request.Method.HEAD
                && !(100 <= responseCode && responseCode < 200)
                && responseCode != 204
                && responseCode != 304;
    }
}

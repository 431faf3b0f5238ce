/*
 * Builds a multipart/form-data body by hand: getBody writes each text part from getParams, then
 * each file part from getByteData, each opened by a boundary line, and ends with the closing
 * boundary. The boundary is fixed per request instance, so getBodyContentType and getBody agree on
 * it. The raw NetworkResponse goes to the listener unchanged.
 */
package com.pelnomex.messagingapp.utils.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Volley request sent as multipart/form-data. Subclasses give the text parts through getParams()
 * and the file parts through getByteData(); both are read when Volley builds the body.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * A random UUID makes it very unlikely that the boundary text occurs inside a file's bytes,
     * which would end that part early.
     */
    private final String boundary = "pelnomex-" + UUID.randomUUID().toString();
    private final Response.Listener<NetworkResponse> mListener;

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /**
     * File parts by form field name. None by default.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return new HashMap<>();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Volley's default getParams returns null, so a subclass without text parts writes
            // none.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writeTextPart(bos, entry.getKey(), entry.getValue());
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    writeDataPart(bos, entry.getKey(), entry.getValue());
                }
            }
            // The closing delimiter is the boundary with two extra hyphens, "--pelnomex-<uuid>--"
            // and CRLF; without it the server cannot tell that the last part is complete.
            writeAscii(bos, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
            return bos.toByteArray();
        } catch (IOException e) {
            // Only an unknown params encoding gets here; Volley's own getBody fails the same way.
            throw new RuntimeException("Encoding not supported: " + getParamsEncoding(), e);
        }
    }

    private void writeTextPart(ByteArrayOutputStream bos, String name, String value) throws IOException {
        writeAscii(bos, TWO_HYPHENS + boundary + LINE_END);
        // Written as UTF-8 so a non-ASCII field name survives; the other header lines hold only
        // ASCII.
        writeUtf8(bos, "Content-Disposition: form-data; name=\"" + quote(name) + "\"" + LINE_END);
        writeAscii(bos, "Content-Type: text/plain; charset=" + getParamsEncoding() + LINE_END);
        writeAscii(bos, LINE_END);
        if (value != null) {
            // The value uses the params encoding named in this part's Content-Type, UTF-8 unless
            // getParamsEncoding is overridden; a null value leaves the part empty.
            bos.write(value.getBytes(getParamsEncoding()));
        }
        // This CRLF ends the content; the next boundary line follows it directly.
        writeAscii(bos, LINE_END);
    }

    private void writeDataPart(ByteArrayOutputStream bos, String name, DataPart part) throws IOException {
        writeAscii(bos, TWO_HYPHENS + boundary + LINE_END);
        writeUtf8(bos, "Content-Disposition: form-data; name=\"" + quote(name) + "\"; filename=\""
                + quote(part.fileName) + "\"" + LINE_END);
        // A part without a MIME type is sent as generic binary data.
        writeAscii(bos, "Content-Type: " + (part.mimeType != null ? part.mimeType : DEFAULT_MIME_TYPE) + LINE_END);
        writeAscii(bos, LINE_END);
        if (part.content != null) {
            bos.write(part.content);
        }
        writeAscii(bos, LINE_END);
    }

    /**
     * Header values are quoted strings, so quotes and line breaks are percent-encoded as browsers
     * do.
     */
    private static String quote(String s) {
        if (s == null) {
            return "";
        }
        // For example a file name a"b.txt is sent as filename="a%22b.txt"; a null name becomes an
        // empty string.
        return s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static void writeAscii(ByteArrayOutputStream bos, String s) throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes("US-ASCII");
        bos.write(bytes, 0, bytes.length);
    }

    private static void writeUtf8(ByteArrayOutputStream bos, String s) throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes("UTF-8");
        bos.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The whole NetworkResponse is passed on, so the listener sees the status code, headers
        // and raw bytes.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * One file part: the file name sent in the part header, its bytes and their MIME type.
     */
    public static class DataPart {
        /**
         * writeDataPart reads these private fields directly, which Java allows the enclosing class
         * to do with a nested class.
         */
        private final String fileName;
        private final byte[] content;
        private final String mimeType;

        public DataPart(String fileName, byte[] content, String mimeType) {
            this.fileName = fileName;
            this.content = content;
            this.mimeType = mimeType;
        }
    }
}

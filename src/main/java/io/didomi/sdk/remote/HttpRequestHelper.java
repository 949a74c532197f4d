/*
 * Runs HTTPS GET and POST requests on the calling thread and hands the full response body to a
 * string or JSON listener. Each public call goes through performRequest, which sets headers,
 * writes any POST body, picks the input or error stream by status code, reads it into one buffer
 * and routes it to notifySuccess or notifyFailure. Those pick the string or JSON variant by
 * listener type. lastPostBody is the only state kept between calls.
 */
package io.didomi.sdk.remote;

import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.DateHelper;
import io.didomi.sdk.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * wrapper around HttpsURLConnection
 */
public class HttpRequestHelper {

    private ContextHelper contextHelper;

    /**
     * Set by both doPostCall overloads before the request runs, so it keeps the last body
     * attempted even if that request failed; null until the first POST.
     */
    private String lastPostBody;

    public HttpRequestHelper(ContextHelper contextHelper) {
        this.contextHelper = contextHelper;
    }

    /**
     * A timestamp of 0 or less sends no If-Modified-Since header. An IOException while connecting
     * is only logged, and the listener then gets no callback at all.
     */
    private void performRequest(String method, String urlString, byte[] postData, HttpResponseListener listener, long ifModifiedSinceTimestamp) {
        try {
            // Create connection
            HttpsURLConnection connection = (HttpsURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-agent", contextHelper.getAgentName());
            connection.setRequestProperty("Content-Type", "application/json");
            if (ifModifiedSinceTimestamp > 0) {
                String gmtTimestamp = DateHelper.getGMTTimestamp(ifModifiedSinceTimestamp);
                connection.setRequestProperty("If-Modified-Since", gmtTimestamp);
            }
            // The body must be written before getResponseReader asks for the response code,
            // because reading the response sends the request.
            if (method.equals("POST")) {
                if (null != postData) {
                    writeRequestBody(connection, postData);
                }
            }
            BufferedReader streamReader = getResponseReader(connection);
            // Null when the status is outside 200–399 with no error stream, or on an IOException;
            // string listeners then receive "" and JSON listeners an empty object.
            if (streamReader == null) {
                notifyFailure(listener, null);
            } else {
                StringBuffer response = readResponseBody(streamReader);
                // Must use the same 200–399 success range as getResponseReader(). Redirects and
                // 304 count as success. A body that could not be read fully is a failure.
                if (response == null || connection.getResponseCode() >= 400 || connection.getResponseCode() < 200) {
                    notifyFailure(listener, response);
                } else {
                    notifySuccess(listener, response);
                }
            }
        } catch (MalformedURLException e) {
            // This catch must stay before the IOException one because MalformedURLException
            // extends IOException. A bad URL is thrown to the caller rather than reported to the
            // listener.
            throw new IllegalStateException("URL is malformed");
        } catch (IOException e) {
            Log.e("Error opening HTTP connection", e);
        }
    }

    /**
     * A failed write is only logged; performRequest still goes on to read whatever response comes
     * back.
     */
    private void writeRequestBody(HttpsURLConnection connection, byte[] postData) {
        connection.setDoOutput(true);
        // The stream is closed even when the write fails.
        try (OutputStream output = connection.getOutputStream()) {
            output.write(postData);
            output.flush();
        } catch (IOException e) {
            Log.e("Error opening HTTP connection", e);
        }
    }

    private void notifyFailure(HttpResponseListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }
        // A listener that is neither a string nor a JSON listener gets no callback.
        if (listener instanceof HttpResponseStringListener) {
            notifyStringFailure((HttpResponseStringListener) listener, response);
        } else if (listener instanceof HttpResponseJSONListener) {
            notifyJSONFailure((HttpResponseJSONListener) listener, response);
        }
    }

    private void notifySuccess(HttpResponseListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }
        if (listener instanceof HttpResponseStringListener) {
            notifyStringSuccess((HttpResponseStringListener) listener, response);
        } else if (listener instanceof HttpResponseJSONListener) {
            notifyJSONSuccess((HttpResponseJSONListener) listener, response);
        }
    }

    private void notifyStringFailure(HttpResponseStringListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }
        listener.onFailure(response != null ? response.toString() : "");
    }

    private void notifyJSONFailure(HttpResponseJSONListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }
        try {
            // A null or empty body gives an empty JSONObject instead of a parse error.
            if (response==null || response.toString().length()==0) {
                listener.onFailure(new JSONObject());
            } else {
                listener.onFailure(new JSONObject(response.toString()));
            }
        } catch (Exception e) {
            Log.e("Cannot parse JSON error response", e);
            listener.onFailure(new JSONObject());
        }
    }

    private void notifyStringSuccess(HttpResponseStringListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }
        listener.onSuccess(response != null ? response.toString() : "");
    }

    private void notifyJSONSuccess(HttpResponseJSONListener listener, StringBuffer response) {
        if (listener == null) {
            return;
        }
        try {
            if (response==null || response.toString().length()==0) {
                listener.onSuccess(new JSONObject());
            } else {
                listener.onSuccess(new JSONObject(response.toString()));
            }
        } catch (Exception e) {
            Log.e("Cannot parse JSON response", e);
            listener.onSuccess(new JSONObject());
        }
    }

    private StringBuffer readResponseBody(BufferedReader streamReader) {
        // The reader is closed whether or not the body is read to its end.
        try (BufferedReader reader = streamReader) {
            String inputStr;
            StringBuffer response = new StringBuffer();
            // readLine drops line terminators, so a body of "a\nb" is delivered as "ab".
            while ((inputStr = reader.readLine()) != null) {
                response.append(inputStr);
            }
            return response;
        } catch (IOException e) {
            Log.e("Error opening HTTP connection", e);
        }
        // Null on a read error, which performRequest reports as a failure.
        return null;
    }

    private BufferedReader getResponseReader(HttpsURLConnection connection) {
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode < 400 && responseCode >= 200) {
                return new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
            } else if (connection.getErrorStream() != null) {
                return new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()));
            }
        } catch (IOException e) {
            Log.e("Error opening HTTP connection", e);
        }
        return null;
    }

    public String getLastPOSTBody() {
        return lastPostBody;
    }

    /**
     * This is the only overload that can send If-Modified-Since; the JSON GET always passes 0.
     */
    public void doGetCall(String urlString, HttpResponseStringListener listener, long ifModifiedSinceTimestamp) {
        performRequest("GET", urlString, null, listener, ifModifiedSinceTimestamp);
    }

    public void doGetCall(String urlString, HttpResponseJSONListener listener) {
        performRequest("GET", urlString, null, listener, 0);
    }

    public void doPostCall(String urlString, String postData, HttpResponseStringListener listener) {
        lastPostBody = postData;
        // getBytes uses the platform default charset. A null postData throws NullPointerException
        // here, after lastPostBody has already been set to null.
        performRequest("POST", urlString, postData.getBytes(), listener, 0);
    }

    public void doPostCall(String urlString, String postData, HttpResponseJSONListener listener) {
        lastPostBody = postData;
        performRequest("POST", urlString, postData.getBytes(), listener, 0);
    }
}

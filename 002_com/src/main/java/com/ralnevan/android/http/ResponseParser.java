/*
 * Turns an HTTP response into its body text, and fails with HttpResponseException on any status
 * outside 200–299.
 */
package com.ralnevan.android.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Reads an HTTP response as text.
 */
public class ResponseParser {

    /**
     * @return the body as a string ("" when there is none)
     * @throws HttpResponseException when the status is not 2xx
     */
    public String parse(HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        // The body is read before the status check, so it is consumed even when the status then
        // leads to an exception and it is dropped.
        String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        // Integer division keeps the hundreds digit: 204/100 is 2 and passes, while 302/100 is 3
        // and throws.
        if (status.getStatusCode() / 100 != 2) {
            throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
        }
        return text;
    }
}

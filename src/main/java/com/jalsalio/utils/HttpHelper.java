/*
 * Thin helpers over Apache HttpClient. sendPost and executeHttpGet build a request and pass it to
 * execute. execute creates a new default client for that one call, reads the whole reply entity as
 * text, and then closes the response before the client.
 */
package com.jalsalio.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Plain HTTP calls that return the reply body as text, whatever the status code.
 */
public class HttpHelper {

    public static String sendPost(String url, JSONObject body) throws ClientProtocolException, IOException {
        HttpPost post = new HttpPost(url);
        // The body is the JSONObject's text, sent with the application/json content type.
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return execute(post);
    }

    public static String executeHttpGet(String url) throws ClientProtocolException, URISyntaxException, IOException {
        // The URI is built first, so a malformed url fails with URISyntaxException before any
        // network use.
        return execute(new HttpGet(new URI(url)));
    }

    private static String execute(HttpUriRequest request) throws ClientProtocolException, IOException {
        // A new client for each call, so connections are not reused between calls.
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            CloseableHttpResponse response = client.execute(request);
            try {
                // UTF-8 is used only when the response does not declare a charset.
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            } finally {
                response.close();
            }
        } finally {
            client.close();
        }
    }
}

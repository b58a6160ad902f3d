package com.tormetia.appregistration.http;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends a request through the shared client of HttpClientFactory
 */
public class HttpRequest
{

// ================================================================================================
//  Public Class Methods
// ================================================================================================

    /**
     * Sends one request and returns the response body.
     * @param url full URL without a query
     * @param method GET, PUT, POST or DELETE; all but GET carry the body when it is not null
     * @param properties request headers, may be null
     * @param params query parameters, URL-encoded onto the URL, may be null
     * @param body request entity, may be null
     * @return the response body
     * @throws Exception when the request fails or the server answers with a status outside 2xx
     */
    public static String sendRequest(String url, String method, HashMap<String, String> properties,
                                     HashMap<String, String> params, String body) throws Exception
    {
        if (params != null && !params.isEmpty())
        {
            List<NameValuePair> query = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> param : params.entrySet())
            {
                query.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
            url += "?" + URLEncodedUtils.format(query, "UTF-8");
        }

        HttpRequestBase request;
        if (method.equals("GET"))
        {
            request = new HttpGet(url);
        }
        else
        {
            EntityRequest entityRequest = new EntityRequest(method, url);
            if (body != null)
            {
                entityRequest.setEntity(new StringEntity(body, "UTF-8"));
            }
            request = entityRequest;
        }

        if (properties != null)
        {
            for (Map.Entry<String, String> property : properties.entrySet())
            {
                request.setHeader(property.getKey(), property.getValue());
            }
        }

        HttpResponse response = HttpClientFactory.getThreadSafeClient().execute(request);
        String result = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300)
        {
            throw new IOException(method + " " + url + " answered " + status + ": " + result);
        }
        return result;
    }

    /**
     * A request that carries a body under any method name (HttpDelete cannot carry one)
     */
    private static class EntityRequest extends HttpEntityEnclosingRequestBase
    {
        private final String method;

        EntityRequest(String method, String url)
        {
            this.method = method;
            setURI(URI.create(url));
        }

        @Override
        public String getMethod()
        {
            return method;
        }
    }
}

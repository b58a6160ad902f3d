/*
 * Lazily builds one shared DefaultHttpClient backed by a ThreadSafeClientConnManager so several
 * threads can send requests through the same client. The synchronized getter makes the first call
 * create it and every later call return that same instance.
 */
package com.tormetia.appregistration.http;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Manages instances of HttpClient
 */
public class HttpClientFactory
{
    private static DefaultHttpClient client  = null;

// ================================================================================================
//  Public Class Methods
// ================================================================================================

    /**
     * Creates a generic ThreadSafeclient only one time.  Subsequent calls return the same ThreadSafeClient
     * @return ThreadSafeClient
     * */
    public static synchronized DefaultHttpClient getThreadSafeClient()
    {
        if (client == null)
        {
            // A temporary default client only supplies default params and a scheme registry, which
            // are reused to build the pooled client; the temporary client itself is not kept.
            DefaultHttpClient defClient = new DefaultHttpClient();
            ClientConnectionManager mgr = defClient.getConnectionManager();
            HttpParams params = defClient.getParams();

            client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
        }

        return client;
    }
}

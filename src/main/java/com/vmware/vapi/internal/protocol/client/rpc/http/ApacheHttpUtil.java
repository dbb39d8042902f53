package com.vmware.vapi.internal.protocol.client.rpc.http;

import com.vmware.vapi.protocol.HttpConfiguration;

import org.apache.http.HttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Helpers for the Apache HTTP client.
 */
public final class ApacheHttpUtil {

    private ApacheHttpUtil() {
    }

    /**
     * @return parameters with the configured socket and connect timeouts
     */
    public static HttpParams createHttpParams(HttpConfiguration httpConfig) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, httpConfig.getSoTimeout());
        HttpConnectionParams.setConnectionTimeout(params, httpConfig.getConnectTimeout());
        return params;
    }

    /**
     * @param requestContentType the content type of the request that was answered
     * @throws RuntimeException naming the status, when it is not 2xx or the answer has no body
     */
    public static void validateHttpResponse(HttpResponse response, String requestContentType) {
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300 || response.getEntity() == null) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new RuntimeException("HTTP request (" + requestContentType
                    + ") failed with status " + response.getStatusLine());
        }
    }
}

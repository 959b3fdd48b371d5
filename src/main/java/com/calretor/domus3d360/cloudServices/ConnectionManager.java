package com.calretor.domus3d360.cloudServices;

import android.util.Log;

import com.calretor.domus3d360.utilities.HttpRetryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Class to perform the basics opearation on the REST connections.
 */
public class ConnectionManager {

    public enum Method {GET("GET"), POST("POST");

        private final String method;

        Method(String method) {
            this.method = method;
        }
    }

    private static final String DS_AUTHENTICATION = "Authorization";
    private static final String DS_TOKEN = "DS3DCloud-Client";

    /**
     * One shared instance encodes the client header for every request made through this class.
     */
    private static final RSA RSA_KEY = new RSA();

    private static RSA getRsaEncrypter() {
        return RSA_KEY;
    }

    /**
     * A new key is built on each call, so every request carries the current timestamp.
     */
    private static String getEncryptKey(){
        ConnectionKey key = new ConnectionKey();
        return key.getEncryptKey();
    }

    /**
     * Connects to the server performing operations and get the result
     * @param urlToConnect server  to connect
     * @param connectionMethod the method to connect to the url
     * @param authentication authentication required by the server <code>null</code> if not needed
     *
     * @return the response body, or <code>null</code> if reading it fails
     *
     * @throws HttpRetryException if the server doesn't answer with HTTP 200
     */
    public static String connect(String urlToConnect, Method connectionMethod, String authentication){
       // With null parameters a GET request gets no query string.
       return connect(urlToConnect, connectionMethod, authentication, null);
    }

    /**
     * Connects to the server performing operations and get the result
     *
     * @param urlToConnect     server  to connect
     * @param connectionMethod the method to connect to the url
     * @param authentication   authentication required by the server <code>null</code> if not needed
     * @param parameters       parameters to send <code>null</code> if not needed
     *
     * @return the response body, or <code>null</code> if reading it fails
     *
     * @throws HttpRetryException if the server doesn't answer with HTTP 200
     */
    public static String connect(String urlToConnect, Method connectionMethod, String authentication, Map<String, String> parameters) {
        StringBuilder response = new StringBuilder();
        HttpURLConnection httpUrlConnection = null;
        BufferedReader rd = null;

        try {
            httpUrlConnection = openConnection(urlToConnect, connectionMethod, authentication, parameters);

            // getResponseCode() sends the request and waits for the status line, within the 60 s
            // timeouts set in openConnection.
            int responseCode = httpUrlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpUrlConnection.getInputStream();
                rd = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                // readLine() drops line terminators, so a multi-line body comes back joined with
                // no separators.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
            } else {
                Log.e("CONNECTION", "Connection error: " + responseCode);
                // This is an unchecked exception, since callers catch it although connect declares
                // no throws. It is not handled by the IOException catch and reaches the caller.
                throw new HttpRetryException(responseCode);
            }
        } catch (IOException e) {
            // An I/O failure gives null, so nothing read before it is taken for a whole answer.
            e.printStackTrace();
            return null;
        } finally {
            // Close errors are ignored so that disconnect() below still runs.
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception ex) {
                }
            }

            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }

        return response.toString();
    }

    /**
     * Creates and opens the connection
     *
     * @param urlToConnect     server  to connect
     * @param connectionMethod the method to connect to the url
     * @param authentication   authentication required by the server <code>null</code> if not needed
     * @param parameters       parameters to send <code>null</code> if not needed
     *
     * @return the configured connection
     *
     * @throws IOException if Problem creating the URL
     */
    public static HttpURLConnection openConnection(String urlToConnect, Method connectionMethod, String authentication, Map<String, String> parameters) throws IOException {
        // Only GET puts parameters into the URL. Keys and values are not URL-encoded, and
        // urlToConnect must not already hold a query. For example {start=0, count=30} gives
        // ?start=0&count=30, in the map's iteration order.
        if (connectionMethod == Method.GET) {
            String additionalParams= "?";
            if (parameters != null) {
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    urlToConnect += additionalParams + entry.getKey() + "=" + entry.getValue();
                    additionalParams= "&";
                }
            }
        }
        URL url = new URL(urlToConnect);

        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();

        // The client header is set on every request, including ones without Authorization.
        httpUrlConnection.setRequestProperty(DS_TOKEN, getRsaEncrypter().encode(getEncryptKey()));

        // Authorization is sent only for a non-null, non-empty value.
        if (authentication != null && !authentication.isEmpty()) {
            httpUrlConnection.setRequestProperty(DS_AUTHENTICATION, authentication);
        }

        // An enum's toString() returns the constant name, GET or POST, which is the HTTP verb.
        httpUrlConnection.setRequestMethod(connectionMethod.toString());

        // 60000 ms = 60 s, used for both the connect and the read timeout.
        int timeoutConnection = 60000;
        //sets the timeout
        httpUrlConnection.setConnectTimeout(timeoutConnection);

        httpUrlConnection.setReadTimeout(timeoutConnection);

        //Sets no cache flavor
        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setDoInput(true);

        // POST sends the parameters as a form body, each key and value URL-encoded.
        if (connectionMethod == Method.POST && parameters != null) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            httpUrlConnection.setDoOutput(true);
            OutputStream output = httpUrlConnection.getOutputStream();
            output.write(body.toString().getBytes("UTF-8"));
            output.close();
        }

        return httpUrlConnection;
    }
}

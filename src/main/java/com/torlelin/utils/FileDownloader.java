/*
 * Copies the content of a URL into a local file. download makes sure the target file exists and
 * hands off to downloadWithAuth. That method uses ConnectionInfo to choose bearer-token or basic
 * authentication, then streams a 200 response into the file. downloadLocalization derives a zip
 * file name inside a directory, and downloadToFile copies a URL with no authentication.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.ConnectionInfo;
import com.torlelin.imagestudio.app.AppItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class FileDownloader {

    public static void download(URL url, String filePath, ConnectionInfo connectionInfo) throws IOException {
        File destination = new File(filePath);
        // The result of createNewFile is ignored. A missing parent directory makes it throw an
        // IOException.
        if (!destination.exists()) {
            destination.createNewFile();
        }
        downloadWithAuth(url, connectionInfo, destination);
    }

    public static void downloadLocalization(URL url, String filePath, ConnectionInfo connectionInfo,AppItem appItem) throws IOException {
        // Each character outside ASCII letters and digits becomes "_", so "My App" gives
        // "My_App_Localization.zip" inside the filePath directory.
        String fileName = appItem.getAppName().replaceAll("[^a-zA-Z0-9]", "_") + "_Localization.zip";
        File destination = new File(filePath,fileName);
        download(url, destination.getAbsolutePath(), connectionInfo);
    }

    /**
     * Lets checked exceptions from the HTTP call escape without a throws clause.
     */
    @SneakyThrows
    private static void downloadWithAuth(URL url, ConnectionInfo connectionInfo, final File destination) {
        boolean isOAuth = connectionInfo.isRecording();
        // In recording mode the stored value is used as-is as a bearer token; otherwise it is
        // decrypted and used as the basic-auth password.
        String auth = isOAuth ? connectionInfo.getAuth() : EncryptUtils.decrypt(connectionInfo.getAuth(), "texprhyxy");
        int port = connectionInfo.getPort();
        String userName = connectionInfo.getUserName();
        boolean secure = connectionInfo.isSecure();
        // Port and scheme come from ConnectionInfo, not from the URL. This host is used only as
        // the key for the auth cache, while the request itself goes to the URL string.
        HttpHost targetHost = new HttpHost(url.getHost(), port, "http" + (secure ? "s" : ""));
        HttpClientContext context;
        if (isOAuth) {
            context = HttpClientContext.create();
        } else {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, auth));
            AuthCache authCache = new BasicAuthCache();
            // Putting a BasicScheme in the cache for this host makes the client send basic
            // credentials on the first request instead of waiting for a 401 challenge.
            authCache.put(targetHost, new BasicScheme());
            // Create local HttpContext
            context = HttpClientContext.create();
            context.setCredentialsProvider(credsProvider);
            context.setAuthCache(authCache);
        }

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(url.toString());
            if (isOAuth) {
                httpGet.setHeader("Authorization", "Bearer " + auth);
            }

            HttpResponse response = httpClient.execute(httpGet, context);
            int responseCode = response.getStatusLine().getStatusCode();
            // Only 200 writes the body; any other status throws with the reason phrase and leaves
            // the pre-created file as it was.
            if (responseCode == HttpStatus.SC_OK) {
                try (FileOutputStream outputStream = new FileOutputStream(destination)) {
                    IOUtils.copy(response.getEntity().getContent(), outputStream);
                }
            } else {
                String responseMsg = response.getStatusLine().getReasonPhrase();
                throw new IOException(responseMsg);
            }
        } catch (SocketTimeoutException|ConnectException e) {
            // Timeouts and refused connections become an InternalException with a localized
            // message; other IOExceptions propagate as they are.
            throw new InternalException(e, MessageBundle.getString("collect.Support.cloud.notfound"),InternalException.OPERATION_FAILURE);
        }
    }

    public static void downloadToFile(URL url, String savePath) throws IOException {
        final int BUFFER_SIZE = 4096;
        try (InputStream inputStream = url.openConnection().getInputStream()){
            try (FileOutputStream outputStream = new FileOutputStream(savePath)) {
                int bytesRead;
                byte[] buffer = new byte[BUFFER_SIZE];
                // read returns -1 at end of stream; with a non-empty buffer it otherwise returns
                // at least one byte, so > 0 ends the loop only at end of stream.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        }
    }
}

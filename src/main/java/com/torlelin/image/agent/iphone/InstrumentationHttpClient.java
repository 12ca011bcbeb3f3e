/*
 * Sends HTTP requests to the instrumentation on an iOS device, through a UsbHttpClient opened over
 * the usbmux bridge. getWithRetry and uploadWithRetry check the port type and lock on the
 * bridgeType object. They build the URL from the resolved host, the port and the path, and make up
 * to two attempts through executeGet or executeUpload. Both executors append params as a query
 * string and collect the whole response body into a ByteArrayOutputStream. executeGet also turns
 * non-2xx statuses into InternalException.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.k.util.Asserts;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.NativeHttpClient;
import com.torlelin.image.agent.appiphone.uinative.UsbHttpClient;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.log4j.Logger;

public class InstrumentationHttpClient {
    private static Logger _log = Logger.getLogger(InstrumentationHttpClient.class);

    public static ByteArrayOutputStream getWithRetry(IosUsbmuxDevice bridge, String host, String path, Map<String, String> params, BridgePort bridgeType) {
        checkBridgeType(bridgeType);

        // Holds the last RuntimeException so it can be thrown once both attempts have failed.
        RuntimeException retryException = null;
        // Locking on bridgeType makes requests that share that port object run one at a time.
        synchronized (bridgeType) {
            int port = bridgeType.getPort();
            // Two attempts, each opening a fresh client; a RuntimeException from either is logged
            // and retried, and any other Throwable is logged and rethrown at once.
            for (int i = 0; i < 2; i++) {
                try {
                    UsbHttpClient client = UsbHttpClient.open(bridge, bridgeType, host);
                    StringBuilder url = new StringBuilder("http://");
                    url.append(DeviceUtils.resolveHost(host)).append(":").append(port).append('/').append(path);
                    return executeGet(params, url, client);
                } catch (RuntimeException e) {
                    // A PortNotFoundOnDeviceException cause gets a short message without the stack
                    // trace.
                    if (e.getCause() != null && e.getCause() instanceof PortNotFoundOnDeviceException) {
                        _log.warn("Could not access device : could not connect to port " + port + " on device.");
                    } else {
                        _log.warn("Could not access device", e);
                    }

                    retryException = e;
                } catch (Throwable o_O) {
                    _log.warn("An error occurred while accessing an iOS device: " + o_O);
                    throw o_O;
                }
            }
        }

        // Reached only after both attempts failed, so this is the second attempt's exception.
        throw retryException;
    }

    public static ByteArrayOutputStream executeGet(Map<String, String> params, StringBuilder url, NativeHttpClient client) {
        // Each pair is added as key=value&, and the fixed dummy=d closes the list, absorbing the
        // trailing '&'; {a=1} gives ?a=1&dummy=d. Empty params add no query at all.
        if (params.size() > 0) {
            url.append('?');
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append(param.getKey()).append('=').append(param.getValue()).append('&');
            }

            url.append("dummy=d");
        }

        // call the HttpClient
        String strUrl = url.toString();
        HttpGet request = new HttpGet(strUrl);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            HttpResponse response = client.execute(request);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // handle result
            if (statusCode < 200 || statusCode >= 300) {
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // The instrumentation returns 404 for unrecognized requests. This could happen when we execute
                    // the app with an old instrumentation version
                    throw new InternalException(null, "Unrecognized command sent to instrumentation. Are you using an old instrumentation version?", InternalException.USER_INPUT_ERROR);
                } else {
                    throw new InternalException(null, statusLine.toString(), InternalException.DEVICE_INTERACTION);
                }
            }

            // read the stream to the byte array
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            // Copies the body one byte at a time until read returns -1.
            for (int c = stream.read(); c != -1; c = stream.read()) {
                bos.write(c);
            }

            return bos;
        } catch (InternalException e) {
            // No need to handle exceptions here, because they are already handled
            throw e;
        } catch (Exception e) {
            // Any other failure, including I/O, is wrapped unchecked, which getWithRetry treats as
            // retryable.
            throw new RuntimeException(e);
        }
    }

    private static ByteArrayOutputStream executeUpload(Map<String, String> params, StringBuilder url, NativeHttpClient client, File f) {
        if (params.size() > 0) {
            url.append('?');
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append(param.getKey()).append('=').append(param.getValue()).append('&');
            }

            url.append("dummy=d");
        }
        byte[] data = null;
        // call the HttpClient
        String strUrl = url.toString();
        try {
            // The whole file is loaded into memory and posted as the request body; a read failure
            // becomes an INTERNAL_ERROR InternalException.
            data = Files.readAllBytes(Paths.get(f.getAbsolutePath()));
        } catch (IOException e1) {
            throw new InternalException(e1, e1.getMessage(), InternalException.INTERNAL_ERROR);
        }
        HttpPost request = new HttpPost(strUrl);
        ByteArrayEntity entity = new ByteArrayEntity(data);
        request.setEntity(entity);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            HttpResponse response = client.execute(request);
            InputStream stream = response.getEntity().getContent();
            for (int c = stream.read(); c != -1; c = stream.read()) {
                bos.write(c);
            }
            return bos;
        } catch (Exception e) {
            // Failures are logged with the full URL and wrapped unchecked.
            _log.warn("Could not access " + strUrl, e);
            throw new RuntimeException(e);
        }

    }

    public static ByteArrayOutputStream uploadWithRetry(IosUsbmuxDevice bridge, String host, String path, Map<String, String> params, File f, BridgePort bridgeType) {
        checkBridgeType(bridgeType);

        // Same locking and two-attempt loop as getWithRetry.
        RuntimeException retryException = null;
        synchronized (bridgeType) {
            int port = bridgeType.getPort();
            for (int i = 0; i < 2; i++) {
                try {
                    UsbHttpClient client = UsbHttpClient.open(bridge, bridgeType, host);
                    StringBuilder url = new StringBuilder("http://");
                    url.append(DeviceUtils.resolveHost(host)).append(":").append(port).append('/').append(path);
                    // Verify file exist
                    if (f != null && f.exists()) {
                        url.append("/upload");
                        return executeUpload(params, url, client, f);
                    } else {
                        _log.warn("File is not exist or null, could not upload file to instrumentation.");
                        throw new InternalException(null, "File is not exist.", InternalException.USER_INPUT_ERROR);
                    }
                } catch (RuntimeException e) {
                    if (e.getCause() != null && e.getCause() instanceof PortNotFoundOnDeviceException) {
                        _log.warn("Could not access device : could not connect to port " + port + " on device.");
                    } else {
                        _log.warn("Could not access device", e);
                    }

                    retryException = e;
                } catch (Throwable o_O) {
                    _log.warn("Other error occorred while accessing an iOS device: " + o_O);
                    throw o_O;
                }
            }
        }

        throw retryException;
    }

    private static void checkBridgeType(BridgePort bridgeType) {
        // Requires that bridgeType accepts OLD_UI, checked through Asserts.checkTrue with _log.
        Asserts.checkTrue(bridgeType.accepts(BridgePort.OLD_UI), "The passed bridgeType must comply with BridgeType.old_ui", _log);
    }

}

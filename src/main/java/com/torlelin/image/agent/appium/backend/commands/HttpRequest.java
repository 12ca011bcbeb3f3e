package com.torlelin.image.agent.appium.backend.commands;

/**
 * Pairs an HTTP method with a URL; the static factories cover the three supported methods.
 */
public class HttpRequest {

    final HttpMethod2 method;
    final String url;

    public HttpRequest(HttpMethod2 method, String url) {
        this.method = method;
        this.url = url;
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(HttpMethod2.get, url);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(HttpMethod2.post, url);
    }

    public static HttpRequest delete(String url) {
        return new HttpRequest(HttpMethod2.delete, url);
    }

    /**
     * Returns the lowercase enum constant name, such as "get".
     */
    public String methodName() {
        return method.name();
    }

    public String getUrl() {
        return url;
    }
}

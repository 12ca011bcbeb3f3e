/*
 * Immutable pair of HTTP method and URL; the static factories fix the method for get, post and
 * delete, and methodName exposes the enum constant's name.
 */
package com.torlelin.image.agent.appium.backend.commands;

public class HttpRequest {

    final HttpMethod method;
    final String url;

    public HttpRequest(HttpMethod method, String url) {
        this.method = method;
        this.url = url;
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(HttpMethod.get, url);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(HttpMethod.post, url);
    }

    public static HttpRequest delete(String url) {
        return new HttpRequest(HttpMethod.delete, url);
    }

    public String methodName() {
        return method.name();
    }

    public String getUrl() {
        return url;
    }
}

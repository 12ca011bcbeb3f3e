package com.torlelin.image.agent.appium.backend.commands;

/**
 * Constants are lowercase, so name() yields lowercase method strings.
 */
enum HttpMethod {
    get,
    post,
    delete
}

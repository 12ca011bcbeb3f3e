package com.torlelin.image.agent.appium.backend.commands;

/**
 * Constants are lowercase, so name() yields lowercase method strings.
 */
enum HttpMethod2 {
    get,
    post,
    delete
}

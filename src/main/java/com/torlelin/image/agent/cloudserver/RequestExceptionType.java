/*
 * Categories into which a cloud server request failure can be classified.
 */
package com.torlelin.image.agent.cloudserver;

enum RequestExceptionType {
    InterruptedRequestException,
    RemoteAccessRequestException,
    ExecutionRequestException,
    TimeoutRequestException,
    RequestException
}

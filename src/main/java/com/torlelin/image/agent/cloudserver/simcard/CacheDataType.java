/*
 * Seven constants naming categories of cloud server data.
 */
package com.torlelin.image.agent.cloudserver.simcard;

enum CacheDataType {
    DEVICES, USER_INFO, SERVER_ADDRESS, CONNECTIVITY_INFO, SERVER_CONFIGURATION,
    CLIENT_ACCESS_LICENSE_INFO, CLIENT_LICENSE_EXPIRATION
}

package com.torlelin.image.agent;

/**
 * Has no members.
 */
class EmptyHolder {}

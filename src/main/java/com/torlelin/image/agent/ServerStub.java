package com.torlelin.image.agent;

/**
 * 
 * A dummy placeholder class
 * 
 */
class ServerStub
{
}

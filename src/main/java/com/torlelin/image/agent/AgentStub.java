package com.torlelin.image.agent;

/**
 * 
 * A dummy placeholder class
 * 
 */
public class AgentStub
{
}

package com.torlelin.image.agent.blackberry;

public class Placeholder {

}

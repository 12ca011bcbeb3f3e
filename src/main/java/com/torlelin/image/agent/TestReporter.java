/*
 * Receives test status, elapsed time and a label; maps strings to codes.
 */
package com.torlelin.image.agent;

public interface TestReporter
{
    void setStatus(String status, boolean success);

    void setTime(String passedTime);

    void setLabel(String string);

    int getCode(String string);
}

package com.torlelin.image.agent.iphone;

/**
 * Commands of the framed byte protocol that IPhoneConnection writes to the agent on a jailbroken
 * device; the first header byte carries getValue(). Codes 10 and 11 are the string frames that
 * IPhoneConnection writes itself.
 */
public enum IPhoneCommand {
    TouchBegin(1),
    TouchEnd(2),
    TouchMove(3),
    KeySend(4),
    HomeDown(5),
    HomeUp(6),
    LockDown(7),
    LockUp(8),
    Oriantation(9),
    SetSendRate(12),
    ShowNotificationCenter(13),
    HideNotificationCenter(14),
    Disconnect(15);

    private final int value;

    IPhoneCommand(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

package com.torlelin.device.ios;

import java.util.LinkedList;

final class IgnoredLogPatterns extends LinkedList<String> {
    IgnoredLogPatterns() {
        // Device log lines of testmanagerd, XCTRunner and the biometric sensor kernel extension.
        add("\\w\\w\\w\\s+\\d+\\s+\\d+\\:\\d+\\:\\d+\\s+\\S+\\s+testmanagerd\\[\\d+\\]\\s+\\<\\w+\\>\\:.*");
        add("\\w\\w\\w\\s+\\d+\\s+\\d+\\:\\d+\\:\\d+\\s+\\S+\\s+XCTRunner\\[\\d+\\]\\s+\\<\\w+\\>\\:.*");
        add("\\w\\w\\w\\s+\\d+\\s+\\d+\\:\\d+\\:\\d+\\s+\\S+\\s+kernel\\(AppleBiometricSensor\\)\\[\\d+\\]\\s+\\<\\w+\\>\\:.*");
    }
}

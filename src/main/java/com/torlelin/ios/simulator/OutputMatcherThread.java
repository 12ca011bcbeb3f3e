package com.torlelin.ios.simulator;

import com.torlelin.utils.CachedPattern;

import java.io.BufferedReader;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

/**
 * Reads lines until one matches the pattern, then publishes the Matcher and wakes the waiter in
 * waitForOutputMatch.
 */
class OutputMatcherThread extends Thread {
    final BufferedReader output;
    final CachedPattern pattern;
    final AtomicReference result;
    final PaltielXRunner caller;

    OutputMatcherThread(PaltielXRunner caller, String name, BufferedReader output, CachedPattern pattern, AtomicReference result) {
        super(name);
        this.caller = caller;
        this.output = output;
        this.pattern = pattern;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            // End of stream stops the loop without a match, which leaves the waiter to time out.
            while (!Thread.currentThread().isInterrupted()) {
                String line = output.readLine();
                if (line == null)
                    break;
                Matcher matcher = pattern.matcher(line);
                if (matcher.find())
                    synchronized (result) {
                        result.set(matcher);
                        result.notifyAll();
                        break;
                    }
            }
        } catch (Exception e) {
            // On a read error, waiters are woken with no result, so they see an empty Optional at
            // their next check.
            synchronized (result) {
                result.notifyAll();
            }
        }
    }
}

/*
 * Recognises chain shapes that the touch commands replace with single controller calls, comparing
 * action names and selected options without changing anything. Two-finger shapes must be press,
 * moveTo, release on both fingers and differ in which option values must match.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import java.util.Optional;

class TouchSequences {

    static boolean isPressWaitRelease(TouchAction[] actions){
        return actions != null && actions.length == 3 &&
                actions[0].isPress() && actions[1].isWait() && actions[2].isRelease();
    }

    static boolean isRepeatedPressWaitRelease(TouchAction[][] sequences){
        // Assumes at least one chain, and the first chain's press must carry x and y since getInt
        // does not accept a missing option.
        TouchAction[] firstSequence = sequences[0];
        if (!isPressWaitRelease(firstSequence)){
            return false;
        }
        
        int x = firstSequence[0].getInt("x");
        int y = firstSequence[0].getInt("y");

        // The first chain is compared with itself, which passes; every other chain needs the same
        // press x and y.
        for (TouchAction[] sequence : sequences){
            if (!isPressWaitRelease(sequence) || sequence[0].getInt("x") != x || sequence[0].getInt("y") != y){
                return false;
            }
        }
        return true;
    }

    /**
     * Compares names directly instead of through the is-helpers, with the same result.
     */
    static boolean isPressWaitMoveRelease(TouchAction[] actions){
        return actions != null && actions.length == 4 &&
                "press".equals(actions[0].action) &&
                "wait".equals(actions[1].action) &&
                "moveTo".equals(actions[2].action) &&
                "release".equals(actions[3].action);
    }

    /**
     * Both presses share x, and both moveTo steps share either x and y or the same element; press
     * y may differ.
     */
    static boolean isMoveSequence(TouchAction[][] actions){
        return actions != null && actions.length == 2 &&
                actions[0].length == 3 && actions[1].length == 3 &&
                matchActions(actions[0], actions[1], "press", "moveTo", "release")
                && sameIntOption("x", actions[0][0], actions[1][0])
                && ((sameIntOption("x", actions[0][1], actions[1][1]) &&
                sameIntOption("y", actions[0][1], actions[1][1])) || sameStringOption("element", actions[0][1], actions[1][1]));
    }

    /**
     * Both presses start at the same x and y and both moveTo steps share x, so the fingers differ
     * only in moveTo y.
     */
    static boolean isPinchSequence(TouchAction[][] actions){
        return actions != null && actions.length == 2 &&
                actions[0].length == 3 && actions[1].length == 3 &&
                matchActions(actions[0], actions[1], "press", "moveTo", "release")
                && sameIntOption("x", actions[0][0], actions[1][0])
                && sameIntOption("y", actions[0][0], actions[1][0])
                && sameIntOption("x", actions[0][1], actions[1][1]);
    }

    /**
     * Both chains must be at least as long as the names given; callers check length 3 first.
     */
    private static boolean matchActions(TouchAction[] first, TouchAction[] second, String... actions){
        for (int i = 0; i < actions.length; i++) {
            String expectedActionName = actions[i];
            String firstActionName = first[i].action;
            String secondActionName = second[i].action;
            if (!(expectedActionName.equals(firstActionName) && expectedActionName.equals(secondActionName))){
                return false;
            }
        }
        return true;
    }

    /**
     * Two missing options count as different, so a match needs the option on both actions.
     */
    private static boolean sameIntOption(String name, TouchAction firstAction, TouchAction secondAction) {
        Optional<Integer> firstValue = firstAction.getIntOption(name);
        Optional<Integer> secondValue = secondAction.getIntOption(name);
        return firstValue.isPresent() && secondValue.isPresent() && firstValue.get().equals(secondValue.get());
    }

    private static boolean sameStringOption(String name, TouchAction firstAction, TouchAction secondAction) {
        Optional<String> firstValue = firstAction.getOption(name);
        Optional<String> secondValue = secondAction.getOption(name);
        return firstValue.isPresent() && secondValue.isPresent() && firstValue.get().equals(secondValue.get());
    }
}

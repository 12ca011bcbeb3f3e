/*
 * Maps brace-wrapped key names such as {ENTER} or {F5} to AWT virtual key codes so text input can
 * embed special keys. findAt upper-cases the input from the given offset and returns the first
 * table entry whose text prefixes it, or null when none does. The table is a static list filled
 * once when the class loads. Every name ends in a closing brace, so no entry is a prefix of a
 * different name and list order does not change which key is found.
 */
package com.torlelin.image;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

class SpecialKeyToken {
    /**
     * Upper-case name including its braces, matched literally as a prefix.
     */
    String text;
    int keyCode;

    public SpecialKeyToken(String text, int keyCode) {
        this.text = text;
        this.keyCode = keyCode;
    }

    /**
     * Upper-casing makes matching case-insensitive, so {enter} and {Enter} both match; offset must
     * lie within input or substring throws. The returned token is a shared table entry, and its
     * text length tells how many input characters it spans.
     */
    public static SpecialKeyToken findAt(String input, int offset) {
        String str = input.substring(offset).toUpperCase();
        for (SpecialKeyToken token : KNOWN_KEYS) {
            if (str.startsWith(token.text)) {
                return token;
            }
        }
        return null;
    }

    /**
     * Holds entries in insertion order; class initialisation fills it before findAt can run.
     */
    private static ArrayList<SpecialKeyToken> KNOWN_KEYS = new ArrayList<>();

    static {
        // Aliases share one code: {BACKSPACE}, {BS} and {BKSP} all give VK_BACK_SPACE, just as
        // {DELETE} and {DEL} give VK_DELETE and {INSERT} and {INS} give VK_INSERT.
        KNOWN_KEYS.add(new SpecialKeyToken("{BACKSPACE}", KeyEvent.VK_BACK_SPACE));
        KNOWN_KEYS.add(new SpecialKeyToken("{BS}", KeyEvent.VK_BACK_SPACE));
        KNOWN_KEYS.add(new SpecialKeyToken("{BKSP}", KeyEvent.VK_BACK_SPACE));
        KNOWN_KEYS.add(new SpecialKeyToken("{BREAK}", KeyEvent.VK_CANCEL));
        KNOWN_KEYS.add(new SpecialKeyToken("{CAPSLOCK}", KeyEvent.VK_CAPS_LOCK));
        KNOWN_KEYS.add(new SpecialKeyToken("{DELETE}", KeyEvent.VK_DELETE));
        KNOWN_KEYS.add(new SpecialKeyToken("{DEL}", KeyEvent.VK_DELETE));
        KNOWN_KEYS.add(new SpecialKeyToken("{DOWN}", KeyEvent.VK_DOWN));
        KNOWN_KEYS.add(new SpecialKeyToken("{END}", KeyEvent.VK_END));
        KNOWN_KEYS.add(new SpecialKeyToken("{ENTER}", KeyEvent.VK_ENTER));
        KNOWN_KEYS.add(new SpecialKeyToken("{ESC}", KeyEvent.VK_ESCAPE));
        KNOWN_KEYS.add(new SpecialKeyToken("{HELP}", KeyEvent.VK_HELP));
        KNOWN_KEYS.add(new SpecialKeyToken("{HOME}", KeyEvent.VK_HOME));
        KNOWN_KEYS.add(new SpecialKeyToken("{INSERT}", KeyEvent.VK_INSERT));
        KNOWN_KEYS.add(new SpecialKeyToken("{INS}", KeyEvent.VK_INSERT));
        KNOWN_KEYS.add(new SpecialKeyToken("{LEFT}", KeyEvent.VK_LEFT));
        KNOWN_KEYS.add(new SpecialKeyToken("{NUMLOCK}", KeyEvent.VK_NUM_LOCK));
        KNOWN_KEYS.add(new SpecialKeyToken("{PGDN}", KeyEvent.VK_PAGE_DOWN));
        KNOWN_KEYS.add(new SpecialKeyToken("{PGUP}", KeyEvent.VK_PAGE_UP));
        KNOWN_KEYS.add(new SpecialKeyToken("{PRTSC}", KeyEvent.VK_PRINTSCREEN));
        KNOWN_KEYS.add(new SpecialKeyToken("{RIGHT}", KeyEvent.VK_RIGHT));
        KNOWN_KEYS.add(new SpecialKeyToken("{SCROLLLOCK}", KeyEvent.VK_SCROLL_LOCK));
        KNOWN_KEYS.add(new SpecialKeyToken("{TAB}", KeyEvent.VK_TAB));
        KNOWN_KEYS.add(new SpecialKeyToken("{BKSP}", KeyEvent.VK_BACK_SPACE));
        KNOWN_KEYS.add(new SpecialKeyToken("{UP}", KeyEvent.VK_UP));
        // Function keys run from F1 to F16, and the last four entries are the numeric-keypad
        // operators.
        KNOWN_KEYS.add(new SpecialKeyToken("{F1}", KeyEvent.VK_F1));
        KNOWN_KEYS.add(new SpecialKeyToken("{F2}", KeyEvent.VK_F2));
        KNOWN_KEYS.add(new SpecialKeyToken("{F3}", KeyEvent.VK_F3));
        KNOWN_KEYS.add(new SpecialKeyToken("{F4}", KeyEvent.VK_F4));
        KNOWN_KEYS.add(new SpecialKeyToken("{F5}", KeyEvent.VK_F5));
        KNOWN_KEYS.add(new SpecialKeyToken("{F6}", KeyEvent.VK_F6));
        KNOWN_KEYS.add(new SpecialKeyToken("{F7}", KeyEvent.VK_F7));
        KNOWN_KEYS.add(new SpecialKeyToken("{F8}", KeyEvent.VK_F8));
        KNOWN_KEYS.add(new SpecialKeyToken("{F9}", KeyEvent.VK_F9));
        KNOWN_KEYS.add(new SpecialKeyToken("{F10}", KeyEvent.VK_F10));
        KNOWN_KEYS.add(new SpecialKeyToken("{F11}", KeyEvent.VK_F11));
        KNOWN_KEYS.add(new SpecialKeyToken("{F12}", KeyEvent.VK_F12));
        KNOWN_KEYS.add(new SpecialKeyToken("{F13}", KeyEvent.VK_F13));
        KNOWN_KEYS.add(new SpecialKeyToken("{F14}", KeyEvent.VK_F14));
        KNOWN_KEYS.add(new SpecialKeyToken("{F15}", KeyEvent.VK_F15));
        KNOWN_KEYS.add(new SpecialKeyToken("{F16}", KeyEvent.VK_F16));
        KNOWN_KEYS.add(new SpecialKeyToken("{ADD}", KeyEvent.VK_ADD));
        KNOWN_KEYS.add(new SpecialKeyToken("{SUBTRACT}", KeyEvent.VK_SUBTRACT));
        KNOWN_KEYS.add(new SpecialKeyToken("{MULTIPLY}", KeyEvent.VK_MULTIPLY));
        KNOWN_KEYS.add(new SpecialKeyToken("{DIVIDE}", KeyEvent.VK_DIVIDE));
    }
}

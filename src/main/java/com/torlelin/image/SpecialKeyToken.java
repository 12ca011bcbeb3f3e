package com.torlelin.image;

import java.util.ArrayList;

/**
 * Maps brace-wrapped key names like "{ENTER}" to key codes.
 */
class SpecialKeyToken {
    String text;
    int keyCode;

    public SpecialKeyToken(String text, int keyCode) {
        this.text = text;
        this.keyCode = keyCode;
    }

    public static SpecialKeyToken findAt(String input, int offset) {
        // Matching ignores case because the input is uppercased. The first entry in list order
        // wins, so "{DEL}" cannot shadow "{DELETE}", whose closing brace differs.
        String str = input.substring(offset).toUpperCase();
        for (SpecialKeyToken token : KNOWN_KEYS) {
            if (str.startsWith(token.text)) {
                return token;
            }
        }
        return null;
    }

    private static ArrayList<SpecialKeyToken> KNOWN_KEYS = new ArrayList<>();

    static {
        // "{BKSP}" appears twice; the second entry is never reached.
        KNOWN_KEYS.add(new SpecialKeyToken("{BACKSPACE}", 8));
        KNOWN_KEYS.add(new SpecialKeyToken("{BS}", 8));
        KNOWN_KEYS.add(new SpecialKeyToken("{BKSP}", 8));
        KNOWN_KEYS.add(new SpecialKeyToken("{BREAK}", 3));
        KNOWN_KEYS.add(new SpecialKeyToken("{CAPSLOCK}", 20));
        KNOWN_KEYS.add(new SpecialKeyToken("{DELETE}", 127));
        KNOWN_KEYS.add(new SpecialKeyToken("{DEL}", 127));
        KNOWN_KEYS.add(new SpecialKeyToken("{DOWN}", 40));
        KNOWN_KEYS.add(new SpecialKeyToken("{END}", 35));
        KNOWN_KEYS.add(new SpecialKeyToken("{ENTER}", 10));
        KNOWN_KEYS.add(new SpecialKeyToken("{ESC}", 27));
        KNOWN_KEYS.add(new SpecialKeyToken("{HELP}", 156));
        KNOWN_KEYS.add(new SpecialKeyToken("{HOME}", 36));
        KNOWN_KEYS.add(new SpecialKeyToken("{INSERT}", 155));
        KNOWN_KEYS.add(new SpecialKeyToken("{INS}", 155));
        KNOWN_KEYS.add(new SpecialKeyToken("{LEFT}", 37));
        KNOWN_KEYS.add(new SpecialKeyToken("{NUMLOCK}", 144));
        KNOWN_KEYS.add(new SpecialKeyToken("{PGDN}", 34));
        KNOWN_KEYS.add(new SpecialKeyToken("{PGUP}", 33));
        KNOWN_KEYS.add(new SpecialKeyToken("{PRTSC}", 154));
        KNOWN_KEYS.add(new SpecialKeyToken("{RIGHT}", 39));
        KNOWN_KEYS.add(new SpecialKeyToken("{SCROLLLOCK}", 145));
        KNOWN_KEYS.add(new SpecialKeyToken("{TAB}", 9));
        KNOWN_KEYS.add(new SpecialKeyToken("{BKSP}", 8));
        KNOWN_KEYS.add(new SpecialKeyToken("{UP}", 38));
        KNOWN_KEYS.add(new SpecialKeyToken("{F1}", 112));
        KNOWN_KEYS.add(new SpecialKeyToken("{F2}", 113));
        KNOWN_KEYS.add(new SpecialKeyToken("{F3}", 114));
        KNOWN_KEYS.add(new SpecialKeyToken("{F4}", 115));
        KNOWN_KEYS.add(new SpecialKeyToken("{F5}", 116));
        KNOWN_KEYS.add(new SpecialKeyToken("{F6}", 117));
        KNOWN_KEYS.add(new SpecialKeyToken("{F7}", 118));
        KNOWN_KEYS.add(new SpecialKeyToken("{F8}", 119));
        KNOWN_KEYS.add(new SpecialKeyToken("{F9}", 120));
        KNOWN_KEYS.add(new SpecialKeyToken("{F10}", 121));
        KNOWN_KEYS.add(new SpecialKeyToken("{F11}", 122));
        KNOWN_KEYS.add(new SpecialKeyToken("{F12}", 123));
        KNOWN_KEYS.add(new SpecialKeyToken("{F13}", 61440));
        KNOWN_KEYS.add(new SpecialKeyToken("{F14}", 61441));
        KNOWN_KEYS.add(new SpecialKeyToken("{F15}", 61442));
        KNOWN_KEYS.add(new SpecialKeyToken("{F16}", 61443));
        KNOWN_KEYS.add(new SpecialKeyToken("{ADD}", 107));
        KNOWN_KEYS.add(new SpecialKeyToken("{SUBTRACT}", 109));
        KNOWN_KEYS.add(new SpecialKeyToken("{MULTIPLY}", 106));
        KNOWN_KEYS.add(new SpecialKeyToken("{DIVIDE}", 111));
    }
}

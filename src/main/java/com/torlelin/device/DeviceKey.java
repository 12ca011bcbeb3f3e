/*
 * Device key actions, each with a display label and optional alternative spellings, matched
 * against text regardless of case. getValues lists the labels, and parseOldAction turns brace- or
 * underscore-style names into spaced text.
 */
package com.torlelin.device;

import org.apache.commons.lang.StringUtils;

public enum DeviceKey {
    HOME("Home"), BACK("Back", "Esc"), POWER("Power"), WAKE("Wake"), LANDSCAPE("Landscape"), PORTRAIT("Portrait"), CHANGE_ORIENTATION("Change Orientation", "ChangeOrientation", "Orientation"), MENU("Menu", "F2"), UNLOCK("Unlock"), PASTE("Paste"), VOLUME_UP("Volume Up"), VOLUME_DOWN("Volume Down"), RECENT_APPS("Recent Apps", "RecentApps", "Home Home");
    private static String[] values = null;
    private String label;
    private String[] alt = null;

    /**
     * With a single argument, Java picks this non-varargs constructor, so alt stays null and
     * matchString checks only the label.
     */
    DeviceKey(String label) {
        this.label = label;
    }

    DeviceKey(String label, String... alt) {
        this.label = label;
        this.alt = alt;
    }

    public static String[] getValues() {
        // Labels are built once and cached; every call returns the same array, so a caller's
        // changes show up in later calls.
        if (values != null) {
            return values;
        }
        DeviceKey[] all = values();
        values = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            values[i] = all[i].label;
        }
        return values;
    }

    public String getName() {
        return label;
    }

    public boolean matchString(String s) {
        if (s == null) {
            return false;
        }
        if (s.equalsIgnoreCase(label)) {
            return true;
        }
        if (alt != null) {
            for (String str : alt) {
                if (s.equalsIgnoreCase(str)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String parseOldAction(String name) {
        // Replacement runs in one pass and "}{" is listed before "}", so "{Volume}{Up}" and
        // "Volume_Up" both become "Volume Up"; null input returns null.
        return StringUtils.replaceEach(name, new String[] {"}{", "_", "{", "}"}, new String[] {" ", " ", "", ""});
    }
}

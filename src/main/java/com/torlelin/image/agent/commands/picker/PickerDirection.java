package com.torlelin.image.agent.commands.picker;

/**
 * The directions a picker wheel moves in, with the prefix that names each in a command value
 * such as "up:3".
 */
enum PickerDirection {
    UP("up"),
    DOWN("down");

    final String prefix;

    PickerDirection(String prefix) {
        this.prefix = prefix;
    }
}

/*
 * Selects how LogBuffer.isFiltered tests an entry: substring, severity threshold or regex.
 */
package com.torlelin.imagestudio.devicelog;

enum FilterMode {
    ALPHA_BET, SEVIRITY, REGEXP
}

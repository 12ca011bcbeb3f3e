package com.torlelin.device.ios;

/**
 * The metadata the Valeria screen shooter sends with a sliced image. Fields are filled by Gson from
 * the metadata JSON by name.
 */
class DataFromValeriaScreenShoter {
    int width;
    int height;
    int port;
    int quality;
    boolean loadedWithImage;
}

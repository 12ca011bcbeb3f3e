/*
 * Holds two compile-time constants: a long string payload kept as a single literal, and a debug
 * flag fixed to false. Because both are static final and initialised with constants, javac inlines
 * them into any class that reads them, so changing either one needs those classes rebuilt as well.
 */
package com.torlelin.licenseutil;

class EncodedData {

	public static final String PAYLOAD = "MPug3leuekSpbl0GLhRAXKOXxNHMYPnYXpSfsYSyZEvknT6HeB7KTIwpkSgrBHtwBY0GfE0JwHY+PGiTGYLeC6+loP653j2pwi2BmpQGM0eDceI3hPX8nxX0WOeaTDCN6nvfHaYIQ4xDKLJOcS2Fv269C+OeBkrbyEiueVQIIXx4iJlk2pNoP7Ig2g01dTo842DvtDwfTTRiDTfcQIo21wI9WYr/dXGg6tfjK8Am3tAAvfuQxnyPPJHBxyYjBmZJjh83GP/iPIuIpR1UwJkxgUjeOb0uT/nbzwO7bFFZc3nyQjvDneFRxxAjVaRQ8gnpP9FxfWAhZO8r09zhUZxjZotdnkKXk5du02/3dOitsg5GfN+q+K+fj9Nt4EgM4+2v2Dj9dc0QvdhZm3SNdjYzqCFm92Ji7T1cOmtGV7+FzLJTyR0RoraJztngZb4BvPedZAEa8zq9RIWstPcf2XA5BmUWHkJUIj92jEzktUu4/YxmlNQWpiGcUz8Q7rdTH3mjuSvFtcCoyY8p84NnMDOWJTFRYDYSf1wLC6ZHWhNlVBOgTzfRRIn71+N4aD93SOprQYSCe8HClAEzQJDwCxGeplxcHC8gGmm19D5ZJO/r4Bds3Vfhgjp5XgLXOImfIrtL6WIfAAc5QW3vnRqpMkvUiHlpGic2W83nq+ZAkrjs3LunpSLvWJnngYWC4/WgtS5e5vFEyjZaoKjizua8RwzyBsykM5GjakVvPNkqVJdc4CeOjtD5He5Sf8aL/CaQ62GaKGt9NEtLRXD0UCZhhT+SYVMaV2//LTtfcqcSk2wAH4e39j5IRc1rst8R3U/3HeNQRhLiBRBnL9l6qyQLTVdkWhZ368+femW1KyMLFIt9cFhJexr/Ab/6PJWz8eKp91cbs4FmGUD1PtigB+UEN6KFa/z2U5nNup55Blp1v7hkHos=";

	public static final boolean DEBUG = false;

}

/*
 * Defines integer key-symbol constants and a static translateKeyCode method that turns a
 * java.awt.event.KeyEvent virtual key code into one of them. Printable characters use their
 * Latin-1 code points (0x20–0x7e and 0xa0–0xff), and currency signs use code points from 0x20a0
 * up. Named keys such as HOME, F1 and CAPS_LOCK sit in the 0xff00 band, with more constants in the
 * 0xfe00 and 0x1008ff00 bands. The KEY_ group instead reuses AWT virtual-key numbers. The class
 * holds no state and cannot be instantiated, so everything is reached statically and in any order.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.event.KeyEvent;

/** Key symbol values and the translation from AWT virtual key codes. */
public final class KeyCodes {
	/**
	 * KEY_UP, KEY_DOWN, KEY_LEFT and KEY_RIGHT carry the same numbers as AWT's VK_UP (38), VK_DOWN
	 * (40), VK_LEFT (37) and VK_RIGHT (39), and KEY_BACK matches VK_BACK_SPACE (8). This group
	 * therefore lives in the virtual-key number space, not in the symbol space that
	 * translateKeyCode returns. The two spaces overlap: translateKeyCode(VK_AMPERSAND) yields
	 * 0x26, which is 38, the same as KEY_UP, so a caller must know which space a value came from.
	 */
	public static final int KEY_UP = 38;
	public static final int KEY_DOWN = 40;
	public static final int KEY_LEFT = 37;
	public static final int KEY_RIGHT = 39;
	public static final int KEY_MENU = 4098;
	public static final int KEY_PHONE_ON = 17;
	public static final int KEY_PHONE_OFF = 18;
	public static final int KEY_BACK = 8;

	/**
	 * From SPACE through TILDE each value is the ASCII/Latin-1 code point of the character the
	 * name gives, for example COMMA 0x2c is ',' and SLASH 0x2f is '/'. The run covers every value
	 * from 0x20 to 0x7e, and the two _ALIAS names in it repeat values already given.
	 */
	public static final int SPACE = 0x20;
	public static final int EXCLAMATION_MARK = 0x21;
	public static final int DOUBLE_QUOTE = 0x22;
	public static final int NUMBER_SIGN = 0x23;
	public static final int DOLLAR = 0x24;
	public static final int PERCENT = 0x25;
	public static final int AMPERSAND = 0x26;
	public static final int APOSTROPHE = 0x27;
	/**
	 * APOSTROPHE_ALIAS repeats 0x27, so the two names are interchangeable. Java rejects duplicate
	 * case labels, so only one of them can appear in a given switch; translateKeyCode uses
	 * APOSTROPHE.
	 */
	public static final int APOSTROPHE_ALIAS = 0x27;
	public static final int LEFT_PARENTHESIS = 0x28;
	public static final int RIGHT_PARENTHESIS = 0x29;
	public static final int ASTERISK = 0x2a;
	public static final int PLUS = 0x2b;
	public static final int COMMA = 0x2c;
	public static final int MINUS = 0x2d;
	public static final int PERIOD = 0x2e;
	public static final int SLASH = 0x2f;
	public static final int DIGIT_0 = 0x30;
	public static final int DIGIT_1 = 0x31;
	public static final int DIGIT_2 = 0x32;
	public static final int DIGIT_3 = 0x33;
	public static final int DIGIT_4 = 0x34;
	public static final int DIGIT_5 = 0x35;
	public static final int DIGIT_6 = 0x36;
	public static final int DIGIT_7 = 0x37;
	public static final int DIGIT_8 = 0x38;
	public static final int DIGIT_9 = 0x39;
	public static final int COLON = 0x3a;
	public static final int SEMICOLON = 0x3b;
	public static final int LESS = 0x3c;
	public static final int EQUAL = 0x3d;
	public static final int GREATER = 0x3e;
	public static final int QUESTION = 0x3f;
	public static final int AT = 0x40;
	/**
	 * A through LETTER_Z are the capital-letter code points 0x41–0x5a. translateKeyCode has no
	 * case for VK_A to VK_Z, so those key codes reach its default branch and return -1 rather than
	 * these values.
	 */
	public static final int A = 0x41;
	public static final int B = 0x42;
	public static final int C = 0x43;
	public static final int D = 0x44;
	public static final int E = 0x45;
	public static final int LETTER_F = 0x46;
	public static final int LETTER_G = 0x47;
	public static final int H = 0x48;
	public static final int LETTER_I = 0x49;
	public static final int LETTER_J = 0x4a;
	public static final int LETTER_K = 0x4b;
	public static final int L = 0x4c;
	public static final int M = 0x4d;
	public static final int LETTER_N = 0x4e;
	public static final int LETTER_O = 0x4f;
	public static final int LETTER_P = 0x50;
	public static final int LETTER_Q = 0x51;
	public static final int LETTER_R = 0x52;
	public static final int S = 0x53;
	public static final int T = 0x54;
	public static final int LETTER_U = 0x55;
	public static final int V = 0x56;
	public static final int LETTER_W = 0x57;
	public static final int LETTER_X = 0x58;
	public static final int LETTER_Y = 0x59;
	public static final int LETTER_Z = 0x5a;
	public static final int BRACKET_LEFT = 0x5b;
	public static final int BACKSLASH = 0x5c;
	public static final int BRACKET_RIGHT = 0x5d;
	public static final int CIRCUMFLEX = 0x5e;
	public static final int UNDERSCORE = 0x5f;
	public static final int BACKQUOTE = 0x60;
	public static final int BACKQUOTE_ALIAS = 0x60;
	/**
	 * LOWER_A to LOWER_Z sit exactly 0x20 above the matching capitals, for example LOWER_A 0x61 =
	 * A 0x41 + 0x20.
	 */
	public static final int LOWER_A = 0x61;
	public static final int LOWER_B = 0x62;
	public static final int LOWER_C = 0x63;
	public static final int LOWER_D = 0x64;
	public static final int LOWER_E = 0x65;
	public static final int LOWER_F = 0x66;
	public static final int LOWER_G = 0x67;
	public static final int LOWER_H = 0x68;
	public static final int LOWER_I = 0x69;
	public static final int LOWER_J = 0x6a;
	public static final int LOWER_K = 0x6b;
	public static final int LOWER_L = 0x6c;
	public static final int LOWER_M = 0x6d;
	public static final int LOWER_N = 0x6e;
	public static final int LOWER_O = 0x6f;
	public static final int LOWER_P = 0x70;
	public static final int LOWER_Q = 0x71;
	public static final int LOWER_R = 0x72;
	public static final int LOWER_S = 0x73;
	public static final int LOWER_T = 0x74;
	public static final int LOWER_U = 0x75;
	public static final int LOWER_V = 0x76;
	public static final int LOWER_W = 0x77;
	public static final int LOWER_X = 0x78;
	public static final int LOWER_Y = 0x79;
	public static final int LOWER_Z = 0x7a;
	public static final int BRACE_LEFT = 0x7b;
	public static final int PIPE = 0x7c;
	public static final int BRACE_RIGHT = 0x7d;
	public static final int TILDE = 0x7e;
	/**
	 * NO_BREAK_SPACE through INVERTED_QUESTION are the Latin-1 code points 0xa0–0xbf of the signs
	 * their names describe. Of these, translateKeyCode returns only INVERTED_EXCLAMATION, for
	 * VK_INVERTED_EXCLAMATION_MARK.
	 */
	public static final int NO_BREAK_SPACE = 0xa0;
	public static final int INVERTED_EXCLAMATION = 0xa1;
	public static final int CENT_SIGN = 0xa2;
	public static final int POUND_SIGN = 0xa3;
	public static final int CURRENCY = 0xa4;
	public static final int YEN_SIGN = 0xa5;
	public static final int BROKEN_BAR = 0xa6;
	public static final int SECTION_SIGN = 0xa7;
	public static final int DIAERESIS = 0xa8;
	public static final int COPYRIGHT = 0xa9;
	public static final int FEMININE_ORDINAL = 0xaa;
	public static final int LEFT_GUILLEMET = 0xab;
	public static final int NOT_SIGN = 0xac;
	public static final int HYPHEN = 0xad;
	public static final int REGISTERED_SIGN = 0xae;
	public static final int MACRON = 0xaf;
	public static final int DEGREE_SIGN = 0xb0;
	public static final int PLUS_MINUS = 0xb1;
	public static final int SUPERSCRIPT_TWO = 0xb2;
	public static final int SUPERSCRIPT_THREE = 0xb3;
	public static final int ACUTE = 0xb4;
	public static final int MICRO_SIGN = 0xb5;
	public static final int PARAGRAPH_SIGN = 0xb6;
	public static final int MIDDLE_DOT = 0xb7;
	public static final int CEDILLA = 0xb8;
	public static final int SUPERSCRIPT_ONE = 0xb9;
	public static final int MASCULINE_ORDINAL = 0xba;
	public static final int RIGHT_GUILLEMET = 0xbb;
	public static final int ONE_QUARTER = 0xbc;
	public static final int ONE_HALF = 0xbd;
	public static final int THREE_QUARTERS = 0xbe;
	public static final int INVERTED_QUESTION = 0xbf;
	/**
	 * Each LATIN_1_n name carries the decimal form of its value, for example LATIN_1_192 is 0xc0 =
	 * 12 × 16 = 192. The run ends at LATIN_1_255 = 0xff.
	 */
	public static final int LATIN_1_192 = 0xc0;
	public static final int LATIN_1_193 = 0xc1;
	public static final int LATIN_1_194 = 0xc2;
	public static final int LATIN_1_195 = 0xc3;
	public static final int LATIN_1_196 = 0xc4;
	public static final int LATIN_1_197 = 0xc5;
	public static final int LATIN_1_198 = 0xc6;
	public static final int LATIN_1_199 = 0xc7;
	public static final int LATIN_1_200 = 0xc8;
	public static final int LATIN_1_201 = 0xc9;
	public static final int LATIN_1_202 = 0xca;
	public static final int LATIN_1_203 = 0xcb;
	public static final int LATIN_1_204 = 0xcc;
	public static final int LATIN_1_205 = 0xcd;
	public static final int LATIN_1_206 = 0xce;
	public static final int LATIN_1_207 = 0xcf;
	public static final int LATIN_1_208 = 0xd0;
	public static final int LATIN_1_209 = 0xd1;
	public static final int LATIN_1_210 = 0xd2;
	public static final int LATIN_1_211 = 0xd3;
	public static final int LATIN_1_212 = 0xd4;
	public static final int LATIN_1_213 = 0xd5;
	public static final int LATIN_1_214 = 0xd6;
	/**
	 * MULTIPLY takes 0xd7 = 215 inside the LATIN_1_ run, so the run has no LATIN_1_215. MULTIPLY
	 * is distinct from KEYSYM_65450, which is what translateKeyCode returns for VK_MULTIPLY.
	 */
	public static final int MULTIPLY = 0xd7;
	public static final int LATIN_1_216 = 0xd8;
	public static final int LATIN_1_217 = 0xd9;
	public static final int LATIN_1_218 = 0xda;
	public static final int LATIN_1_219 = 0xdb;
	public static final int LATIN_1_220 = 0xdc;
	public static final int LATIN_1_221 = 0xdd;
	public static final int LATIN_1_222 = 0xde;
	public static final int LATIN_1_223 = 0xdf;
	public static final int LATIN_1_224 = 0xe0;
	public static final int LATIN_1_225 = 0xe1;
	public static final int LATIN_1_226 = 0xe2;
	public static final int LATIN_1_227 = 0xe3;
	public static final int LATIN_1_228 = 0xe4;
	public static final int LATIN_1_229 = 0xe5;
	public static final int LATIN_1_230 = 0xe6;
	public static final int LATIN_1_231 = 0xe7;
	public static final int LATIN_1_232 = 0xe8;
	public static final int LATIN_1_233 = 0xe9;
	public static final int LATIN_1_234 = 0xea;
	public static final int LATIN_1_235 = 0xeb;
	public static final int LATIN_1_236 = 0xec;
	public static final int LATIN_1_237 = 0xed;
	public static final int LATIN_1_238 = 0xee;
	public static final int LATIN_1_239 = 0xef;
	public static final int LATIN_1_240 = 0xf0;
	public static final int LATIN_1_241 = 0xf1;
	public static final int LATIN_1_242 = 0xf2;
	public static final int LATIN_1_243 = 0xf3;
	public static final int LATIN_1_244 = 0xf4;
	public static final int LATIN_1_245 = 0xf5;
	public static final int LATIN_1_246 = 0xf6;
	public static final int LATIN_1_247 = 0xf7;
	public static final int LATIN_1_248 = 0xf8;
	public static final int LATIN_1_249 = 0xf9;
	public static final int LATIN_1_250 = 0xfa;
	public static final int LATIN_1_251 = 0xfb;
	public static final int LATIN_1_252 = 0xfc;
	public static final int LATIN_1_253 = 0xfd;
	public static final int LATIN_1_254 = 0xfe;
	public static final int LATIN_1_255 = 0xff;
	/**
	 * WHITE_RGB_MASK is not a key symbol. ANDing with 0x00ffffff keeps the low 24 bits and clears
	 * the top byte, for example 0xff336699 & WHITE_RGB_MASK = 0x00336699. translateKeyCode never
	 * returns it.
	 */
	public static final int WHITE_RGB_MASK = 0x00ffffff;
	/**
	 * The named-key constants from here use the 0xff00 band. BACK_SPACE 0xff08, TAB 0xff09, RETURN
	 * 0xff0d and ESCAPE 0xff1b keep the matching ASCII control code (8, 9, 13, 27) in their low
	 * byte.
	 */
	public static final int BACK_SPACE = 0xff08;
	public static final int TAB = 0xff09;
	public static final int LINEFEED = 0xff0a;
	public static final int CLEAR = 0xff0b;
	public static final int RETURN = 0xff0d;
	public static final int PAUSE = 0xff13;
	public static final int SCROLL_LOCK = 0xff14;
	public static final int SYS_REQ = 0xff15;
	public static final int ESCAPE = 0xff1b;
	/**
	 * DELETE sits at 0xffff, the highest value in this band.
	 */
	public static final int DELETE = 0xffff;
	public static final int MULTI_KEY = 0xff20;
	/**
	 * Each KEYSYM_n name spells its value in decimal, for example KEYSYM_65335 = 0xff37 = 65280 +
	 * 55. The constants are not declared in numeric order, so look values up by number rather than
	 * by position.
	 */
	public static final int KEYSYM_65335 = 0xff37;
	public static final int KEYSYM_65340 = 0xff3c;
	public static final int KEYSYM_65341 = 0xff3d;
	public static final int KEYSYM_65342 = 0xff3e;
	public static final int KEYSYM_65313 = 0xff21;
	public static final int KEYSYM_65314 = 0xff22;
	public static final int KEYSYM_65315 = 0xff23;
	/**
	 * KEYSYM_65315_ALIAS, like every _ALIAS name in the class, repeats a value already defined
	 * under another name, so at most one of each pair can label a case in a single switch.
	 */
	public static final int KEYSYM_65315_ALIAS = 0xff23;
	public static final int KEYSYM_65316 = 0xff24;
	public static final int HIRAGANA = 0xff25;
	public static final int KATAKANA = 0xff26;
	public static final int KEYSYM_65319 = 0xff27;
	public static final int KEYSYM_65320 = 0xff28;
	public static final int KEYSYM_65321 = 0xff29;
	public static final int KEYSYM_65322 = 0xff2a;
	public static final int KEYSYM_65323 = 0xff2b;
	public static final int KEYSYM_65324 = 0xff2c;
	public static final int KEYSYM_65325 = 0xff2d;
	public static final int KEYSYM_65326 = 0xff2e;
	public static final int KEYSYM_65327 = 0xff2f;
	public static final int KEYSYM_65328 = 0xff30;
	/**
	 * These three repeat KEYSYM_65335, KEYSYM_65341 and KEYSYM_65342 declared above.
	 * translateKeyCode returns the non-alias names for VK_CODE_INPUT, VK_ALL_CANDIDATES and
	 * VK_PREVIOUS_CANDIDATE.
	 */
	public static final int KEYSYM_65335_ALIAS = 0xff37;
	public static final int KEYSYM_65341_ALIAS = 0xff3d;
	public static final int KEYSYM_65342_ALIAS = 0xff3e;
	/**
	 * HOME, LEFT, UP, RIGHT and DOWN are what translateKeyCode returns for VK_HOME and the arrow
	 * keys. They differ from KEY_LEFT and its siblings, for example VK_LEFT (37) maps to LEFT
	 * 0xff51, not to KEY_LEFT 37.
	 */
	public static final int HOME = 0xff50;
	public static final int LEFT = 0xff51;
	public static final int UP = 0xff52;
	public static final int RIGHT = 0xff53;
	public static final int DOWN = 0xff54;
	/**
	 * VK_PAGE_UP maps to KEYSYM_65365 (0xff55) and VK_PAGE_DOWN maps to NEXT (0xff56), one higher.
	 * NEXT is also named KEYSYM_65366_ALIAS.
	 */
	public static final int KEYSYM_65365 = 0xff55;
	public static final int KEYSYM_65365_ALIAS = 0xff55;
	public static final int NEXT = 0xff56;
	public static final int KEYSYM_65366_ALIAS = 0xff56;
	public static final int END = 0xff57;
	public static final int BEGIN = 0xff58;
	public static final int SELECT = 0xff60;
	public static final int PRINT = 0xff61;
	public static final int KEYSYM_65378 = 0xff62;
	public static final int INSERT = 0xff63;
	public static final int KEYSYM_65381 = 0xff65;
	public static final int KEYSYM_65382 = 0xff66;
	public static final int MENU = 0xff67;
	public static final int KEYSYM_65384 = 0xff68;
	public static final int CANCEL = 0xff69;
	public static final int KEYSYM_65386 = 0xff6a;
	public static final int BREAK = 0xff6b;
	/**
	 * KEYSYM_65406 has two more names, KEYSYM_65406_ALIAS and KEYSYM_65406_ALT, all 0xff7e.
	 * translateKeyCode returns it for VK_MODECHANGE.
	 */
	public static final int KEYSYM_65406 = 0xff7e;
	public static final int KEYSYM_65406_ALIAS = 0xff7e;
	public static final int NUM_LOCK = 0xff7f;
	public static final int KEYSYM_65408 = 0xff80;
	public static final int KEYSYM_65417 = 0xff89;
	public static final int KEYSYM_65421 = 0xff8d;
	public static final int KEYSYM_65425 = 0xff91;
	public static final int KEYSYM_65426 = 0xff92;
	public static final int KEYSYM_65427 = 0xff93;
	public static final int KEYSYM_65428 = 0xff94;
	public static final int KEYSYM_65429 = 0xff95;
	public static final int KEYSYM_65430 = 0xff96;
	public static final int KEYSYM_65431 = 0xff97;
	public static final int KEYSYM_65432 = 0xff98;
	public static final int KEYSYM_65433 = 0xff99;
	public static final int KEYSYM_65434 = 0xff9a;
	public static final int KEYSYM_65434_ALIAS = 0xff9a;
	public static final int KEYSYM_65435 = 0xff9b;
	public static final int KEYSYM_65435_ALIAS = 0xff9b;
	public static final int KEYSYM_65436 = 0xff9c;
	public static final int KEYSYM_65437 = 0xff9d;
	public static final int KEYSYM_65438 = 0xff9e;
	public static final int KEYSYM_65439 = 0xff9f;
	/**
	 * KEYSYM_65469 (0xffbd) is declared ahead of the 0xffaa run but is numerically after
	 * KEYSYM_65465 (0xffb9). translateKeyCode does not return it.
	 */
	public static final int KEYSYM_65469 = 0xffbd;
	/**
	 * 0xffaa to 0xffaf are returned, in that order, for VK_MULTIPLY, VK_ADD, VK_SEPARATOR,
	 * VK_SUBTRACT, VK_DECIMAL and VK_DIVIDE.
	 */
	public static final int KEYSYM_65450 = 0xffaa;
	public static final int KEYSYM_65451 = 0xffab;
	public static final int KEYSYM_65452 = 0xffac;
	public static final int KEYSYM_65453 = 0xffad;
	public static final int KEYSYM_65454 = 0xffae;
	public static final int KEYSYM_65455 = 0xffaf;
	/**
	 * 0xffb0 to 0xffb9 serve VK_NUMPAD0 to VK_NUMPAD9, so pad digit n maps to 0xffb0 + n. For
	 * example, VK_NUMPAD7 gives 0xffb7 = 65463.
	 */
	public static final int KEYSYM_65456 = 0xffb0;
	public static final int KEYSYM_65457 = 0xffb1;
	public static final int KEYSYM_65458 = 0xffb2;
	public static final int KEYSYM_65459 = 0xffb3;
	public static final int KEYSYM_65460 = 0xffb4;
	public static final int KEYSYM_65461 = 0xffb5;
	public static final int KEYSYM_65462 = 0xffb6;
	public static final int KEYSYM_65463 = 0xffb7;
	public static final int KEYSYM_65464 = 0xffb8;
	public static final int KEYSYM_65465 = 0xffb9;
	/**
	 * F1 to F12 run without gaps from 0xffbe to 0xffc9. translateKeyCode continues the run for
	 * VK_F13 to VK_F24 through KEYSYM_65482 to KEYSYM_65493, so key Fn maps to 0xffbd + n: F13
	 * gives 0xffca and F24 gives 0xffd5.
	 */
	public static final int F1 = 0xffbe;
	public static final int F2 = 0xffbf;
	public static final int F3 = 0xffc0;
	public static final int F4 = 0xffc1;
	public static final int F5 = 0xffc2;
	public static final int F6 = 0xffc3;
	public static final int F7 = 0xffc4;
	public static final int F8 = 0xffc5;
	public static final int F9 = 0xffc6;
	public static final int F10 = 0xffc7;
	public static final int F11 = 0xffc8;
	/**
	 * The _ALIAS constants from here through KEYSYM_65504_ALIAS double the upper F-key values, so
	 * F11 and KEYSYM_65480_ALIAS are the same number.
	 */
	public static final int KEYSYM_65480_ALIAS = 0xffc8;
	public static final int F12 = 0xffc9;
	public static final int KEYSYM_65481_ALIAS = 0xffc9;
	public static final int KEYSYM_65482 = 0xffca;
	public static final int KEYSYM_65482_ALIAS = 0xffca;
	public static final int KEYSYM_65483 = 0xffcb;
	public static final int KEYSYM_65483_ALIAS = 0xffcb;
	public static final int KEYSYM_65484 = 0xffcc;
	public static final int KEYSYM_65484_ALIAS = 0xffcc;
	public static final int KEYSYM_65485 = 0xffcd;
	public static final int KEYSYM_65485_ALIAS = 0xffcd;
	public static final int KEYSYM_65486 = 0xffce;
	public static final int KEYSYM_65486_ALIAS = 0xffce;
	public static final int KEYSYM_65487 = 0xffcf;
	public static final int KEYSYM_65487_ALIAS = 0xffcf;
	public static final int KEYSYM_65488 = 0xffd0;
	public static final int KEYSYM_65488_ALIAS = 0xffd0;
	public static final int KEYSYM_65489 = 0xffd1;
	public static final int KEYSYM_65489_ALIAS = 0xffd1;
	/**
	 * R1, R2 and R3 share 0xffd2–0xffd4 with KEYSYM_65490–KEYSYM_65492. Those are the values
	 * translateKeyCode returns for VK_F21, VK_F22 and VK_F23.
	 */
	public static final int KEYSYM_65490 = 0xffd2;
	public static final int R1 = 0xffd2;
	public static final int KEYSYM_65491 = 0xffd3;
	public static final int R2 = 0xffd3;
	public static final int KEYSYM_65492 = 0xffd4;
	public static final int R3 = 0xffd4;
	public static final int KEYSYM_65493 = 0xffd5;
	public static final int KEYSYM_65493_ALIAS = 0xffd5;
	public static final int KEYSYM_65494 = 0xffd6;
	public static final int KEYSYM_65494_ALIAS = 0xffd6;
	public static final int KEYSYM_65495 = 0xffd7;
	public static final int KEYSYM_65495_ALIAS = 0xffd7;
	public static final int KEYSYM_65496 = 0xffd8;
	public static final int KEYSYM_65496_ALIAS = 0xffd8;
	public static final int KEYSYM_65497 = 0xffd9;
	public static final int KEYSYM_65497_ALIAS = 0xffd9;
	public static final int KEYSYM_65498 = 0xffda;
	public static final int KEYSYM_65498_ALIAS = 0xffda;
	public static final int KEYSYM_65499 = 0xffdb;
	public static final int KEYSYM_65499_ALIAS = 0xffdb;
	public static final int KEYSYM_65500 = 0xffdc;
	public static final int KEYSYM_65500_ALIAS = 0xffdc;
	public static final int KEYSYM_65501 = 0xffdd;
	public static final int KEYSYM_65501_ALIAS = 0xffdd;
	public static final int KEYSYM_65502 = 0xffde;
	public static final int KEYSYM_65502_ALIAS = 0xffde;
	public static final int KEYSYM_65503 = 0xffdf;
	public static final int KEYSYM_65503_ALIAS = 0xffdf;
	public static final int KEYSYM_65504 = 0xffe0;
	public static final int KEYSYM_65504_ALIAS = 0xffe0;
	/**
	 * KEYSYM_65505, KEYSYM_65507, KEYSYM_65511, KEYSYM_65513 and KEYSYM_65515 are returned for
	 * VK_SHIFT, VK_CONTROL, VK_META, VK_ALT and VK_WINDOWS respectively.
	 */
	public static final int KEYSYM_65505 = 0xffe1;
	public static final int KEYSYM_65506 = 0xffe2;
	public static final int KEYSYM_65507 = 0xffe3;
	public static final int KEYSYM_65508 = 0xffe4;
	public static final int CAPS_LOCK = 0xffe5;
	public static final int KEYSYM_65510 = 0xffe6;
	public static final int KEYSYM_65511 = 0xffe7;
	public static final int KEYSYM_65512 = 0xffe8;
	public static final int KEYSYM_65513 = 0xffe9;
	public static final int KEYSYM_65514 = 0xffea;
	public static final int KEYSYM_65515 = 0xffeb;
	public static final int KEYSYM_65516 = 0xffec;
	public static final int KEYSYM_65517 = 0xffed;
	public static final int KEYSYM_65518 = 0xffee;
	/**
	 * The runs 0xfe01–0xfe0f, 0xfe20–0xfe33, 0xfe60–0xfe62, 0xfe70–0xfe7a and 0xfec0–0xfefd are
	 * never returned by translateKeyCode.
	 */
	public static final int KEYSYM_65025 = 0xfe01;
	public static final int KEYSYM_65026 = 0xfe02;
	public static final int KEYSYM_65027 = 0xfe03;
	public static final int KEYSYM_65028 = 0xfe04;
	public static final int KEYSYM_65029 = 0xfe05;
	public static final int KEYSYM_65406_ALT = 0xff7e;
	public static final int KEYSYM_65030 = 0xfe06;
	public static final int KEYSYM_65031 = 0xfe07;
	public static final int KEYSYM_65032 = 0xfe08;
	public static final int KEYSYM_65033 = 0xfe09;
	public static final int KEYSYM_65034 = 0xfe0a;
	public static final int KEYSYM_65035 = 0xfe0b;
	public static final int KEYSYM_65036 = 0xfe0c;
	public static final int KEYSYM_65037 = 0xfe0d;
	public static final int KEYSYM_65038 = 0xfe0e;
	public static final int KEYSYM_65039 = 0xfe0f;
	public static final int KEYSYM_65056 = 0xfe20;
	public static final int KEYSYM_65057 = 0xfe21;
	public static final int KEYSYM_65058 = 0xfe22;
	public static final int KEYSYM_65059 = 0xfe23;
	public static final int KEYSYM_65060 = 0xfe24;
	public static final int KEYSYM_65061 = 0xfe25;
	public static final int KEYSYM_65062 = 0xfe26;
	public static final int KEYSYM_65063 = 0xfe27;
	public static final int KEYSYM_65064 = 0xfe28;
	public static final int KEYSYM_65065 = 0xfe29;
	public static final int KEYSYM_65066 = 0xfe2a;
	public static final int KEYSYM_65067 = 0xfe2b;
	public static final int KEYSYM_65068 = 0xfe2c;
	public static final int KEYSYM_65069 = 0xfe2d;
	public static final int KEYSYM_65070 = 0xfe2e;
	public static final int KEYSYM_65071 = 0xfe2f;
	public static final int KEYSYM_65072 = 0xfe30;
	public static final int KEYSYM_65073 = 0xfe31;
	public static final int KEYSYM_65074 = 0xfe32;
	public static final int KEYSYM_65075 = 0xfe33;
	/**
	 * ENTER is 0xfe34, which is not what translateKeyCode returns for VK_ENTER; that case returns
	 * RETURN 0xff0d.
	 */
	public static final int ENTER = 0xfe34;
	/**
	 * The sixteen values 0xfe50 to 0xfe5f are returned for the sixteen VK_DEAD_ codes in
	 * translateKeyCode, in the same order from VK_DEAD_GRAVE to VK_DEAD_SEMIVOICED_SOUND. The nth
	 * dead key in that list maps to 0xfe50 + n - 1, so VK_DEAD_CEDILLA, the twelfth, gives 0xfe5b.
	 */
	public static final int KEYSYM_65104 = 0xfe50;
	public static final int KEYSYM_65105 = 0xfe51;
	public static final int KEYSYM_65106 = 0xfe52;
	public static final int KEYSYM_65107 = 0xfe53;
	public static final int KEYSYM_65108 = 0xfe54;
	public static final int KEYSYM_65109 = 0xfe55;
	public static final int KEYSYM_65110 = 0xfe56;
	public static final int KEYSYM_65111 = 0xfe57;
	public static final int KEYSYM_65112 = 0xfe58;
	public static final int KEYSYM_65113 = 0xfe59;
	public static final int KEYSYM_65114 = 0xfe5a;
	public static final int KEYSYM_65115 = 0xfe5b;
	public static final int KEYSYM_65116 = 0xfe5c;
	public static final int KEYSYM_65117 = 0xfe5d;
	public static final int KEYSYM_65118 = 0xfe5e;
	public static final int KEYSYM_65119 = 0xfe5f;
	public static final int KEYSYM_65120 = 0xfe60;
	public static final int KEYSYM_65121 = 0xfe61;
	public static final int KEYSYM_65122 = 0xfe62;
	/**
	 * This run skips 0xfec3, so there is no KEYSYM_65235.
	 */
	public static final int KEYSYM_65232 = 0xfec0;
	public static final int KEYSYM_65233 = 0xfec1;
	public static final int KEYSYM_65234 = 0xfec2;
	public static final int KEYSYM_65236 = 0xfec4;
	public static final int KEYSYM_65237 = 0xfec5;
	public static final int KEYSYM_65136 = 0xfe70;
	public static final int KEYSYM_65137 = 0xfe71;
	public static final int KEYSYM_65138 = 0xfe72;
	public static final int KEYSYM_65139 = 0xfe73;
	public static final int KEYSYM_65140 = 0xfe74;
	public static final int KEYSYM_65141 = 0xfe75;
	public static final int KEYSYM_65142 = 0xfe76;
	public static final int KEYSYM_65143 = 0xfe77;
	public static final int KEYSYM_65144 = 0xfe78;
	public static final int KEYSYM_65145 = 0xfe79;
	public static final int KEYSYM_65146 = 0xfe7a;
	public static final int KEYSYM_65248 = 0xfee0;
	public static final int KEYSYM_65249 = 0xfee1;
	public static final int KEYSYM_65250 = 0xfee2;
	public static final int KEYSYM_65251 = 0xfee3;
	public static final int KEYSYM_65252 = 0xfee4;
	public static final int KEYSYM_65253 = 0xfee5;
	public static final int KEYSYM_65254 = 0xfee6;
	public static final int KEYSYM_65255 = 0xfee7;
	public static final int KEYSYM_65256 = 0xfee8;
	public static final int KEYSYM_65257 = 0xfee9;
	public static final int KEYSYM_65258 = 0xfeea;
	public static final int KEYSYM_65259 = 0xfeeb;
	public static final int KEYSYM_65260 = 0xfeec;
	public static final int KEYSYM_65261 = 0xfeed;
	public static final int KEYSYM_65262 = 0xfeee;
	public static final int KEYSYM_65263 = 0xfeef;
	public static final int KEYSYM_65264 = 0xfef0;
	public static final int KEYSYM_65265 = 0xfef1;
	public static final int KEYSYM_65266 = 0xfef2;
	public static final int KEYSYM_65267 = 0xfef3;
	public static final int KEYSYM_65268 = 0xfef4;
	public static final int KEYSYM_65269 = 0xfef5;
	public static final int KEYSYM_65270 = 0xfef6;
	public static final int KEYSYM_65271 = 0xfef7;
	public static final int KEYSYM_65272 = 0xfef8;
	/**
	 * KEYSYM_65277 (0xfefd) is declared before KEYSYM_65273–KEYSYM_65276 although it is
	 * numerically larger.
	 */
	public static final int KEYSYM_65277 = 0xfefd;
	public static final int KEYSYM_65273 = 0xfef9;
	public static final int KEYSYM_65274 = 0xfefa;
	public static final int KEYSYM_65275 = 0xfefb;
	public static final int KEYSYM_65276 = 0xfefc;
	/**
	 * Constants in the 0x1008ff00 band need more than 16 bits. For example, KEYSYM_269025025 =
	 * 0x1008ff01 = 268959744 + 65281. They still fit an int, and translateKeyCode returns none of
	 * them.
	 */
	public static final int KEYSYM_269025025 = 0x1008ff01;
	public static final int KEYSYM_269025040 = 0x1008ff10;
	public static final int KEYSYM_269025041 = 0x1008ff11;
	public static final int KEYSYM_269025042 = 0x1008ff12;
	public static final int KEYSYM_269025043 = 0x1008ff13;
	public static final int KEYSYM_269025044 = 0x1008ff14;
	public static final int KEYSYM_269025045 = 0x1008ff15;
	public static final int KEYSYM_269025046 = 0x1008ff16;
	public static final int KEYSYM_269025047 = 0x1008ff17;
	public static final int KEYSYM_269025048 = 0x1008ff18;
	public static final int KEYSYM_269025049 = 0x1008ff19;
	/**
	 * START, BACK, FORWARD and STOP also lie in this band. STOP is unrelated to VK_STOP, which
	 * translateKeyCode maps to CANCEL 0xff69.
	 */
	public static final int START = 0x1008ff1a;
	public static final int KEYSYM_269025051 = 0x1008ff1b;
	public static final int KEYSYM_269025052 = 0x1008ff1c;
	public static final int KEYSYM_269025053 = 0x1008ff1d;
	public static final int KEYSYM_269025054 = 0x1008ff1e;
	public static final int KEYSYM_269025055 = 0x1008ff1f;
	public static final int KEYSYM_269025056 = 0x1008ff20;
	public static final int KEYSYM_269025057 = 0x1008ff21;
	public static final int KEYSYM_269025058 = 0x1008ff22;
	public static final int KEYSYM_269025059 = 0x1008ff23;
	public static final int KEYSYM_269025060 = 0x1008ff24;
	public static final int KEYSYM_269025061 = 0x1008ff25;
	public static final int BACK = 0x1008ff26;
	public static final int FORWARD = 0x1008ff27;
	public static final int STOP = 0x1008ff28;
	public static final int KEYSYM_269025065 = 0x1008ff29;
	public static final int KEYSYM_269025050_ALIAS = 0x1008ff1a;
	public static final int KEYSYM_269025051_ALIAS = 0x1008ff1b;
	public static final int KEYSYM_269025072 = 0x1008ff30;
	public static final int KEYSYM_269025073 = 0x1008ff31;
	public static final int KEYSYM_269025074 = 0x1008ff32;
	public static final int KEYSYM_269025075 = 0x1008ff33;
	public static final int KEYSYM_269025076 = 0x1008ff34;
	public static final int KEYSYM_269025077 = 0x1008ff35;
	public static final int KEYSYM_269025078 = 0x1008ff36;
	/**
	 * ECU_SIGN to EURO_SIGN are the code points 0x20a0–0x20ac of the currency signs their names
	 * give. Only EURO_SIGN is returned, for VK_EURO_SIGN.
	 */
	public static final int ECU_SIGN = 0x20a0;
	public static final int COLON_SIGN = 0x20a1;
	public static final int CRUZEIRO_SIGN = 0x20a2;
	public static final int FRENCH_FRANC_SIGN = 0x20a3;
	public static final int LIRA_SIGN = 0x20a4;
	public static final int MILL_SIGN = 0x20a5;
	public static final int NAIRA_SIGN = 0x20a6;
	public static final int PESETA_SIGN = 0x20a7;
	public static final int RUPEE_SIGN = 0x20a8;
	public static final int WON_SIGN = 0x20a9;
	public static final int NEW_SHEQEL_SIGN = 0x20aa;
	public static final int DONG_SIGN = 0x20ab;
	public static final int EURO_SIGN = 0x20ac;

	/**
	 * The private constructor stops code outside the class from creating instances, so the
	 * constants and translateKeyCode are used through the class name.
	 */
	private KeyCodes() {
	}

	/** Returns the key symbol for an AWT key code, 0 or -1 where there is none. */
	public static int translateKeyCode(final int key) {
		// A single switch over AWT constants does the whole lookup and separates two kinds of
		// miss. A result of 0 means the code has a case but no symbol (VK_FINAL, VK_COPY,
		// VK_ALT_GRAPH and others); -1 means VK_UNDEFINED or a code with no case at all. Several
		// codes share a result, for example VK_CANCEL and VK_STOP both give CANCEL, so the mapping
		// cannot be inverted.
		switch (key) {
		// VK_UNDEFINED gets -1 explicitly, the same value the default branch gives, so an
		// undefined key reads the same as any unlisted one.
		case KeyEvent.VK_UNDEFINED:
			return -1;
		case KeyEvent.VK_CANCEL:
			return CANCEL;
		case KeyEvent.VK_BACK_SPACE:
			return BACK_SPACE;
		case KeyEvent.VK_TAB:
			return TAB;
		// VK_ENTER's AWT value is 10, yet it maps to RETURN 0xff0d, not to LINEFEED 0xff0a.
		case KeyEvent.VK_ENTER:
			return RETURN;
		case KeyEvent.VK_CLEAR:
			return CLEAR;
		// Only the int code is passed in, so any key reported as VK_SHIFT, whichever side it is
		// on, gives KEYSYM_65505; the same holds for the other modifiers.
		case KeyEvent.VK_SHIFT:
			return KEYSYM_65505;
		case KeyEvent.VK_CONTROL:
			return KEYSYM_65507;
		case KeyEvent.VK_ALT:
			return KEYSYM_65513;
		case KeyEvent.VK_PAUSE:
			return PAUSE;
		case KeyEvent.VK_CAPS_LOCK:
			return CAPS_LOCK;
		case KeyEvent.VK_KANA:
			return KEYSYM_65326;
		// Returning 0 here, instead of falling through to -1, marks VK_FINAL as a listed key that
		// has no symbol.
		case KeyEvent.VK_FINAL:
			return 0;
		case KeyEvent.VK_KANJI:
			return KEYSYM_65313;
		case KeyEvent.VK_ESCAPE:
			return ESCAPE;
		case KeyEvent.VK_CONVERT:
		case KeyEvent.VK_NONCONVERT:
		case KeyEvent.VK_ACCEPT:
			return 0;
		case KeyEvent.VK_MODECHANGE:
			return KEYSYM_65406;
		case KeyEvent.VK_SPACE:
			return SPACE;
		case KeyEvent.VK_PAGE_UP:
			return KEYSYM_65365;
		case KeyEvent.VK_PAGE_DOWN:
			return NEXT;
		case KeyEvent.VK_END:
			return END;
		case KeyEvent.VK_HOME:
			return HOME;
		case KeyEvent.VK_LEFT:
			return LEFT;
		case KeyEvent.VK_UP:
			return UP;
		case KeyEvent.VK_RIGHT:
			return RIGHT;
		case KeyEvent.VK_DOWN:
			return DOWN;
		// For VK_COMMA, VK_MINUS, VK_PERIOD and VK_SLASH the AWT code already equals the returned
		// symbol (0x2c to 0x2f), so these cases hand their input back.
		case KeyEvent.VK_COMMA:
			return COMMA;
		case KeyEvent.VK_MINUS:
			return MINUS;
		case KeyEvent.VK_PERIOD:
			return PERIOD;
		case KeyEvent.VK_SLASH:
			return SLASH;
		// VK_0 to VK_9 are 0x30 to 0x39 in AWT as well, so these cases also return their input
		// unchanged. For example, VK_7 (0x37) gives DIGIT_7 (0x37).
		case KeyEvent.VK_0:
			return DIGIT_0;
		case KeyEvent.VK_1:
			return DIGIT_1;
		case KeyEvent.VK_2:
			return DIGIT_2;
		case KeyEvent.VK_3:
			return DIGIT_3;
		case KeyEvent.VK_4:
			return DIGIT_4;
		case KeyEvent.VK_5:
			return DIGIT_5;
		case KeyEvent.VK_6:
			return DIGIT_6;
		case KeyEvent.VK_7:
			return DIGIT_7;
		case KeyEvent.VK_8:
			return DIGIT_8;
		case KeyEvent.VK_9:
			return DIGIT_9;
		// VK_SEMICOLON, VK_EQUALS and the three bracket keys return their own AWT values too:
		// 0x3b, 0x3d and 0x5b–0x5d.
		case KeyEvent.VK_SEMICOLON:
			return SEMICOLON;
		case KeyEvent.VK_EQUALS:
			return EQUAL;
		case KeyEvent.VK_OPEN_BRACKET:
			return BRACKET_LEFT;
		case KeyEvent.VK_BACK_SLASH:
			return BACKSLASH;
		case KeyEvent.VK_CLOSE_BRACKET:
			return BRACKET_RIGHT;
		// Keypad digits get their own 0xffb0-based symbols, unlike VK_0 to VK_9, so a keypad 5
		// (0xffb5) stays distinct from the main-row 5 (0x35).
		case KeyEvent.VK_NUMPAD0:
			return KEYSYM_65456;
		case KeyEvent.VK_NUMPAD1:
			return KEYSYM_65457;
		case KeyEvent.VK_NUMPAD2:
			return KEYSYM_65458;
		case KeyEvent.VK_NUMPAD3:
			return KEYSYM_65459;
		case KeyEvent.VK_NUMPAD4:
			return KEYSYM_65460;
		case KeyEvent.VK_NUMPAD5:
			return KEYSYM_65461;
		case KeyEvent.VK_NUMPAD6:
			return KEYSYM_65462;
		case KeyEvent.VK_NUMPAD7:
			return KEYSYM_65463;
		case KeyEvent.VK_NUMPAD8:
			return KEYSYM_65464;
		case KeyEvent.VK_NUMPAD9:
			return KEYSYM_65465;
		case KeyEvent.VK_MULTIPLY:
			return KEYSYM_65450;
		case KeyEvent.VK_ADD:
			return KEYSYM_65451;
		case KeyEvent.VK_SEPARATOR:
			return KEYSYM_65452;
		case KeyEvent.VK_SUBTRACT:
			return KEYSYM_65453;
		case KeyEvent.VK_DECIMAL:
			return KEYSYM_65454;
		case KeyEvent.VK_DIVIDE:
			return KEYSYM_65455;
		case KeyEvent.VK_F1:
			return F1;
		case KeyEvent.VK_F2:
			return F2;
		case KeyEvent.VK_F3:
			return F3;
		case KeyEvent.VK_F4:
			return F4;
		case KeyEvent.VK_F5:
			return F5;
		case KeyEvent.VK_F6:
			return F6;
		case KeyEvent.VK_F7:
			return F7;
		case KeyEvent.VK_F8:
			return F8;
		case KeyEvent.VK_F9:
			return F9;
		case KeyEvent.VK_F10:
			return F10;
		case KeyEvent.VK_F11:
			return F11;
		case KeyEvent.VK_F12:
			return F12;
		// VK_DELETE is 0x7f in AWT but maps to DELETE 0xffff, not to its own value.
		case KeyEvent.VK_DELETE:
			return DELETE;
		case KeyEvent.VK_DEAD_GRAVE:
			return KEYSYM_65104;
		case KeyEvent.VK_DEAD_ACUTE:
			return KEYSYM_65105;
		case KeyEvent.VK_DEAD_CIRCUMFLEX:
			return KEYSYM_65106;
		case KeyEvent.VK_DEAD_TILDE:
			return KEYSYM_65107;
		case KeyEvent.VK_DEAD_MACRON:
			return KEYSYM_65108;
		case KeyEvent.VK_DEAD_BREVE:
			return KEYSYM_65109;
		case KeyEvent.VK_DEAD_ABOVEDOT:
			return KEYSYM_65110;
		case KeyEvent.VK_DEAD_DIAERESIS:
			return KEYSYM_65111;
		case KeyEvent.VK_DEAD_ABOVERING:
			return KEYSYM_65112;
		case KeyEvent.VK_DEAD_DOUBLEACUTE:
			return KEYSYM_65113;
		case KeyEvent.VK_DEAD_CARON:
			return KEYSYM_65114;
		case KeyEvent.VK_DEAD_CEDILLA:
			return KEYSYM_65115;
		case KeyEvent.VK_DEAD_OGONEK:
			return KEYSYM_65116;
		case KeyEvent.VK_DEAD_IOTA:
			return KEYSYM_65117;
		case KeyEvent.VK_DEAD_VOICED_SOUND:
			return KEYSYM_65118;
		case KeyEvent.VK_DEAD_SEMIVOICED_SOUND:
			return KEYSYM_65119;
		case KeyEvent.VK_NUM_LOCK:
			return NUM_LOCK;
		case KeyEvent.VK_SCROLL_LOCK:
			return SCROLL_LOCK;
		// VK_AMPERSAND, VK_ASTERISK, VK_QUOTEDBL, VK_LESS and VK_GREATER have AWT values of 0x96
		// and above, yet they map down to the printable code points 0x26, 0x2a, 0x22, 0x3c and
		// 0x3e.
		case KeyEvent.VK_AMPERSAND:
			return AMPERSAND;
		case KeyEvent.VK_ASTERISK:
			return ASTERISK;
		case KeyEvent.VK_QUOTEDBL:
			return DOUBLE_QUOTE;
		case KeyEvent.VK_LESS:
			return LESS;
		case KeyEvent.VK_PRINTSCREEN:
			return PRINT;
		case KeyEvent.VK_INSERT:
			return INSERT;
		case KeyEvent.VK_HELP:
			return KEYSYM_65386;
		case KeyEvent.VK_META:
			return KEYSYM_65511;
		case KeyEvent.VK_GREATER:
			return GREATER;
		case KeyEvent.VK_BRACELEFT:
			return BRACE_LEFT;
		case KeyEvent.VK_BRACERIGHT:
			return BRACE_RIGHT;
		// VK_BACK_QUOTE (0xc0) and VK_QUOTE (0xde) likewise map down to BACKQUOTE 0x60 and
		// APOSTROPHE 0x27.
		case KeyEvent.VK_BACK_QUOTE:
			return BACKQUOTE;
		case KeyEvent.VK_QUOTE:
			return APOSTROPHE;
		// Keypad arrows use 0xff96–0xff99 (left, up, right, down), apart from the main arrows at
		// 0xff51–0xff54.
		case KeyEvent.VK_KP_UP:
			return KEYSYM_65431;
		case KeyEvent.VK_KP_DOWN:
			return KEYSYM_65433;
		case KeyEvent.VK_KP_LEFT:
			return KEYSYM_65430;
		case KeyEvent.VK_KP_RIGHT:
			return KEYSYM_65432;
		case KeyEvent.VK_ALPHANUMERIC:
			return KEYSYM_65327;
		// VK_KATAKANA and VK_JAPANESE_KATAKANA both return KATAKANA, and VK_HIRAGANA and
		// VK_JAPANESE_HIRAGANA both return HIRAGANA, so the result cannot tell those pairs apart.
		case KeyEvent.VK_KATAKANA:
			return KATAKANA;
		case KeyEvent.VK_HIRAGANA:
			return HIRAGANA;
		case KeyEvent.VK_FULL_WIDTH:
		case KeyEvent.VK_HALF_WIDTH:
		case KeyEvent.VK_ROMAN_CHARACTERS:
			return 0;
		case KeyEvent.VK_ALL_CANDIDATES:
			return KEYSYM_65341;
		case KeyEvent.VK_PREVIOUS_CANDIDATE:
			return KEYSYM_65342;
		case KeyEvent.VK_CODE_INPUT:
			return KEYSYM_65335;
		case KeyEvent.VK_JAPANESE_KATAKANA:
			return KATAKANA;
		case KeyEvent.VK_JAPANESE_HIRAGANA:
			return HIRAGANA;
		case KeyEvent.VK_JAPANESE_ROMAN:
			return 0;
		case KeyEvent.VK_KANA_LOCK:
			return KEYSYM_65325;
		case KeyEvent.VK_INPUT_METHOD_ON_OFF:
			return 0;
		case KeyEvent.VK_AT:
			return AT;
		case KeyEvent.VK_COLON:
			return COLON;
		case KeyEvent.VK_CIRCUMFLEX:
			return CIRCUMFLEX;
		case KeyEvent.VK_DOLLAR:
			return DOLLAR;
		case KeyEvent.VK_EURO_SIGN:
			return EURO_SIGN;
		case KeyEvent.VK_EXCLAMATION_MARK:
			return EXCLAMATION_MARK;
		case KeyEvent.VK_INVERTED_EXCLAMATION_MARK:
			return INVERTED_EXCLAMATION;
		case KeyEvent.VK_LEFT_PARENTHESIS:
			return LEFT_PARENTHESIS;
		case KeyEvent.VK_NUMBER_SIGN:
			return NUMBER_SIGN;
		case KeyEvent.VK_PLUS:
			return PLUS;
		case KeyEvent.VK_RIGHT_PARENTHESIS:
			return RIGHT_PARENTHESIS;
		case KeyEvent.VK_UNDERSCORE:
			return UNDERSCORE;
		case KeyEvent.VK_WINDOWS:
			return KEYSYM_65515;
		case KeyEvent.VK_CONTEXT_MENU:
			return MENU;
		// VK_F13 to VK_F24 continue the F1–F12 run one step per key, so VK_F13 gives 0xffca.
		case KeyEvent.VK_F13:
			return KEYSYM_65482;
		case KeyEvent.VK_F14:
			return KEYSYM_65483;
		case KeyEvent.VK_F15:
			return KEYSYM_65484;
		case KeyEvent.VK_F16:
			return KEYSYM_65485;
		case KeyEvent.VK_F17:
			return KEYSYM_65486;
		case KeyEvent.VK_F18:
			return KEYSYM_65487;
		case KeyEvent.VK_F19:
			return KEYSYM_65488;
		case KeyEvent.VK_F20:
			return KEYSYM_65489;
		case KeyEvent.VK_F21:
			return KEYSYM_65490;
		case KeyEvent.VK_F22:
			return KEYSYM_65491;
		case KeyEvent.VK_F23:
			return KEYSYM_65492;
		case KeyEvent.VK_F24:
			return KEYSYM_65493;
		case KeyEvent.VK_COMPOSE:
			return MULTI_KEY;
		case KeyEvent.VK_BEGIN:
			return BEGIN;
		case KeyEvent.VK_ALT_GRAPH:
			return 0;
		// VK_STOP shares CANCEL with VK_CANCEL rather than using the STOP constant 0x1008ff28.
		case KeyEvent.VK_STOP:
			return CANCEL;
		case KeyEvent.VK_AGAIN:
			return KEYSYM_65382;
		case KeyEvent.VK_PROPS:
			return 0;
		case KeyEvent.VK_UNDO:
			return KEYSYM_65381;
		case KeyEvent.VK_COPY:
		case KeyEvent.VK_PASTE:
			return 0;
		case KeyEvent.VK_FIND:
			return KEYSYM_65384;
		case KeyEvent.VK_CUT:
			return 0;
		// Every code without a case, including VK_A to VK_Z, returns -1 here.
		default:
			return -1;
		}
	}
}

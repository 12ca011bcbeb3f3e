/*
 * Maps each feature constant to a fixed numeric id that callers read through getFeatureId. The ids
 * do not follow declaration order and leave gaps, so a feature must be looked up by its constant
 * and its id, never by its ordinal.
 */
package com.torlelin.licenseutil;

public enum LicenseFeature {
    
    ANDROID(50),
    IPHONE(51),
    BLACKBERRY(52),
    DESKTOP(53),
    QTP_ADDON(54),
    ASIAN(56),
    NON_ENGLISH(57),
    WINDOWS_PHONE(58),
    CONNECT_TO_CLOUD(70),
                          
    EXECUTION_MACHINE(40),
    DEVELOPER_MACHINE(41),

    MANUAL_MULTIPLIER_IOS(94),
    MANUAL_MULTIPLIER_ANDROID(95),
    MANUAL_WINDOWS_PHONE(93),
    MANUAL_REPORTING(92),
    MANUAL_ANDROID(90),
    MANUAL_IOS(91),
    
    C_SHARP_ADDON(100),
    ECLIPSE_ADDON(101),
    EXECUTION_AGENT_ANDROID(102),
    EXECUTION_AGENT_IOS(103),
    
    EXECUTION_AGENT_FEATURE_ID(59),
    LANG_GERMAN(201),
    LANG_FRENCH(202),
    LANG_ITALIAN(203),
    LANG_TURKISH(204),
    LANG_CHINESE_TRAD(205),
    LANG_CHINESE_SIMPL(206),
    LANG_JAPANESE(207);
    
    
    /**
     * Package-private and not final; the private constructor sets it once for each constant.
     */
    long featureId;
    
    private LicenseFeature(long featureId) {
        this.featureId = featureId;
    }
    
    public long getFeatureId() {
        return this.featureId;
    }
    
    
    
}

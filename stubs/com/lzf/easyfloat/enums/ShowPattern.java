// Replacement for the EasyFloat library (not served): when a float window shows.
package com.lzf.easyfloat.enums;

/**
 * This stub has only BACKGROUND, while EasyFloat's enum offers further show patterns.
 */
public enum ShowPattern {
    /** Only while none of the app's activities is started. */
    BACKGROUND
}

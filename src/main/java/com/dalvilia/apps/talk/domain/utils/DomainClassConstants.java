/*
 * Holds one string key, MESSAGE, as a public static field.
 */
package com.dalvilia.apps.talk.domain.utils;

public class DomainClassConstants {
    
    public static String MESSAGE = "msgSrc";
    
}

/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package com.valdavio.minutocero;

/** Clase Manifest **/ 

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.valdavio.minutocero.permission.C2D_MESSAGE";   
    } 
}

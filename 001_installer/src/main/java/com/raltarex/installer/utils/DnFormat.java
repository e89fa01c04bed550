/*
 * Lists the output styles DnConverter can produce for a DN.
 */
package com.raltarex.installer.utils;

enum DnFormat {DOT,QDOT,SLASH,QSLASH};

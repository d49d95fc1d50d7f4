/*
 * The shared current root URL; volatile, so a write on one thread is seen by reads on others.
 */
package com.calletro.ocvpnaio;

public class RootUrlHolder {
    public static volatile String rootUrl;
}

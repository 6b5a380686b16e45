/*
 * Stand-in for Samsung SAFE's android.app.enterprise.AppControlInfo (one admin's app list).
 * Not the real SDK.
 */
package android.app.enterprise;

import java.util.List;

public class AppControlInfo {

    public List<String> entries;
}

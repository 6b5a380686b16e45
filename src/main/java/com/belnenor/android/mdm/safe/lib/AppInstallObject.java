/*
 * Describes one app to install by name, a source code from the SOURCE_ constants, and a URL.
 */
package com.belnenor.android.mdm.safe.lib;

public class AppInstallObject
{
    public static final int SOURCE_PLAYSTORE        = 0;
    public static final int SOURCE_INHOUSE          = 2;
    public static final int SOURCE_FILE             = 10;

    public String name;
    public int source;
    public String url;

    public AppInstallObject(String name, int source)
    {
        // Delegates with an empty URL.
        this(name, source, "");
    }
    public AppInstallObject(String name, int source, String url)
    {
        this.name = name;
        this.source = source;
        this.url = url;
    }
}

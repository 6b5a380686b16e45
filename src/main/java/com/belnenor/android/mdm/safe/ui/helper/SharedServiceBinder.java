/*
 * Holds one process-wide service binder in a static field. getBinder returns null until setBinder
 * is called; EnableKioskMode reads it from here.
 */
package com.belnenor.android.mdm.safe.ui.helper;

import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;

public class SharedServiceBinder {
    private static IApptecClientServiceRemote apptecServiceBinder = null;

    public static IApptecClientServiceRemote getBinder(){
        return apptecServiceBinder;
    }

    public static void setBinder(IApptecClientServiceRemote aBinder){
        apptecServiceBinder = aBinder;
    }
}

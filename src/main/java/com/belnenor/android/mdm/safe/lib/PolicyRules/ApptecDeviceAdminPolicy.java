/*
 * Declares an empty policy class with no fields or methods.
 */
package com.belnenor.android.mdm.safe.lib.PolicyRules;

public class ApptecDeviceAdminPolicy {
}

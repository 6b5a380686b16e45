/*
 * Reports a pending credential request as a single PolicyStatus that asks the user to enter
 * credentials, or returns null when there is none. It reads all requests from
 * ApptecCredentialRequest as one JSON object and uses only the entry under its first key. That
 * entry's JSON text travels in the status data. The static errorList is reset on each call and
 * returned by getErrorList.
 */
package com.belnenor.android.mdm.safe.lib.PolicyRules;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.helpers.ApptecCredentialRequest;
import com.belnenor.android.mdm.safe.lib.PolicyStatus;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class can be used to check if there is a pending request for user credentials
 *
 *
 */

public class ApptecCredentialRequestPolicy {


    private static String errorList = new String();

    public static String  getErrorList(){
        return errorList;
    }
    public static PolicyStatus[] isPolicyViolated(){
        errorList = "";

        JSONObject allCredentialRequests = ApptecCredentialRequest.getAllCredentialRequests();
        if(allCredentialRequests.length() > 0){
            Iterator<String> it = allCredentialRequests.keys();
            // Only the first key is read, so when several requests are pending, one is reported
            // per call.
            if(it.hasNext()){
                String key = it.next();
                try {
                    JSONObject data = allCredentialRequests.getJSONObject(key);

                    String type = "account";
                    // Values 0, 1 and 2 pick the three named labels for the message; a missing
                    // value (read as -1) or any other number keeps the generic "account".
                    int requestType = data.optInt("type", -1);
                    if (requestType == 0) {
                        type = "eMail";
                    } else {
                        if (requestType == 1) {
                            type = "Exchange";
                        } else {
                            if (requestType == 2) {
                                type = "Touchdown";
                            }
                        }
                    }

                    // The first slot is left null and the second carries the request as JSON text
                    // for whatever handles a tap on the status.
                    String[] intentData = new String[2];
                    intentData[0] = null;
                    intentData[1] = data.toString();

                    return  new PolicyStatus[]{new PolicyStatus(R.drawable.delete, 1,
                            "User Credentials required", "Tap here to enter your credentials for "+type+" configuration",
                            intentData, 1, 27, true)};

                } catch (JSONException e) {
                    // If the first entry is not a JSON object, the exception is only printed and
                    // the method falls through to null, so no status is shown.
                    e.printStackTrace();
                }
            }
        }



            return null;

    }

}

/*
 * Builds the XML command documents sent to the agent: a full configure command with account fields
 * and two policy maps, a policy-only update, and fixed wipe, get-policies, get-logs and
 * user-configuration commands. Values are escaped for XML attributes, and the configure and policy
 * builders run their assembled text through String.format, which is why policy values also get '%'
 * doubled. getConfigXML also records a fresh correlation ID in lastCorrelationID.
 */
package com.belnenor.android.mdm.safe.touchdown;

import android.content.Context;
import android.provider.Settings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

public class MDMUtils 
{
	/**
	 * Millisecond timestamp of the most recent getConfigXML call as text, e.g. "1700000000123";
	 * null before the first call.
	 */
	public static String lastCorrelationID = null;
	
	public static String getConfigXML(Context ctx, String UID, String Email,
			String Passwd, String Domain, String Server, String DeviceId,
			String DeviceType, boolean bautostart, boolean allowSelfSignedCertificates, HashMap<String,String> policies, HashMap<String,String> userPolicies)
	{
		lastCorrelationID = "" + Calendar.getInstance().getTimeInMillis();

		// The eleven %s placeholders are filled by the one String.format call at the end, in this
		// order; certpassword always gets an empty string.
		String xml = "<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='configure'><Configure correlationid='%s' userid='%s' email='%s' password='%s' domain='%s' server='%s' deviceid='%s' devicetype='%s'  certpassword='%s' allowanyservercert='%s' autostart='%s'><ClientCert>FOOFOOFOO</ClientCert><Policies>";

		// A ResetPolicies entry always comes first, ahead of the map entries.
		xml+="<Policy name='ResetPolicies' value=''/>";		

		// Entries follow HashMap iteration order, which is not fixed.
		Set<String> keys = policies.keySet();
		for (String key : keys)
		{
			String value = policies.get(key);
			// A null value or the literal text "null" becomes an empty attribute value.
			if (value!=null && !value.equals("null"))
			{
				value = replaceXMLChars(value);
				xml += "<Policy name='" + key + "' value='" + value + "'/>";
			} else {
				xml += "<Policy name='" + key + "' value=''/>";
			}
		}
		xml+="</Policies><SetUserConfiguration>";
		
		Set<String> userkeys = userPolicies.keySet();
		for (String key : userkeys)
		{
			String value = userPolicies.get(key);
			if (value!=null && !value.equals("null"))
			{
				value = replaceXMLChars(value);
				xml += "<Policy name='" + key + "' value='" + value + "'/>";
			} else {
				xml += "<Policy name='" + key + "' value=''/>";
			}
		}
		

		xml+="</SetUserConfiguration></Configure></Command></AgentCommands>";

		// Flags become "1" or "0"; e.g. allowSelfSignedCertificates true and bautostart false give
		// allowanyservercert='1' autostart='0'. A null argument stays null through escapeArg and
		// String.format writes it as "null".
		return String.format(xml, lastCorrelationID, escapeArg(UID), escapeArg(Email), escapeArg(Passwd), escapeArg(Domain), escapeArg(Server), escapeArg(DeviceId), escapeArg(DeviceType), "", allowSelfSignedCertificates ? "1" : "0", bautostart ? "1" : "0");
	}
	

	
	// escapes a value for an XML attribute; '%' is doubled because the result is passed through String.format
	private static String replaceXMLChars(String input) {
		// '&' must be replaced first, or the '&' of the entities added after it would be escaped a
		// second time.
		return input.replace("&","&amp;").replace("'", "&apos;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("%", "%%");
	}

	// escapes a value passed as a String.format argument into an XML attribute
	private static String escapeArg(String input) {
		if (input == null) return null;
		// No '%' doubling here, since String.format inserts its arguments literally.
		return input.replace("&","&amp;").replace("'", "&apos;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String getAndroidID(Context ctx) {
		String android_id = Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
		// Falls back to the current millisecond time when the platform gives no ID.
		if (android_id==null) {

			android_id = "" + Calendar.getInstance().getTimeInMillis();

		}
		return android_id;

	}

	public static String getPoliciesXML(HashMap<String, String> policies) {
		String data = "<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='setpolicies'><SetPolicies><Policies>";

		data+="<Policy name='ResetPolicies' value=''/>";		

		Set<String> keys = policies.keySet();
		for (String key : keys)
		{
			String value = policies.get(key);
			if (value!=null && !value.equals("null"))
			{
				value = replaceXMLChars(value);
				data += "<Policy name='" + key + "' value='" + value + "'/>";
			} else {
				data += "<Policy name='" + key + "' value=''/>";
			}
		}
		
		data += "</Policies></SetPolicies></Command></AgentCommands>";
		// Called with no arguments, format only turns each '%%' from replaceXMLChars back into a
		// single '%'.
		return String.format(data);
	}
	
	public static String getWipeXML() {
		// The text has no '%', so format returns it unchanged.
		return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='wipe'><Wipe></Wipe></Command></AgentCommands>");
	}
	
	public static String getGetPoliciesXML() {
		return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='getpolicies'><GetPolicies></GetPolicies></Command></AgentCommands>");
	}

	public static String getGetLogXML() {
		return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='getlogs'></Command></AgentCommands>");
	}

	public static String getUserConfigXML() {
		return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='setuserconfiguration'><SetUserConfiguration><Policy name='AlwaysBCCSelf' value='0'/></SetUserConfiguration></Command></AgentCommands>");
	}

}

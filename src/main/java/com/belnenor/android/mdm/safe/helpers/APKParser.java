package com.belnenor.android.mdm.safe.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belnenor.android.mdm.safe.services.ApptecClientService;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Reads package name, version and label of an APK file; isValid is true only when every step of
 * the constructor succeeded, otherwise the defaults remain.
 */
public class APKParser {
	private String path="";
	private boolean validAPK=false;
	private String packageName = null;
	private int versionCode = 0;
	private String versionName ="";
	private String label = "";

	/**
	 * initialisiert den packagemanager
	 * @param path kompletter pfad zur zu parsenden apk datei
	 * @param context kontext oder null
	 */
	public APKParser(String path, Context context) {
		this.path = path;
		
		if(path == null){
			Log.e("APK Parser","path is null");
			return;
		}

		if(context==null){
			// Falls back to the running service when no context is given.
			context = ApptecClientService.instance;
		}
		if(context==null){
			Log.e("APK Parser","context is null");
			return;
		}

		File file = new File(path);
		if (!file.exists()) {
			Log.e("APK Parser","path " +path+" doesn't exist");
			return;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
		if (pi == null ) {
			Log.e("APK Parser","can't read apk "+path);
			return;
		}

		// fuellt die fehlende source dir aus
		pi.applicationInfo.sourceDir = file.getAbsolutePath();
		pi.applicationInfo.publicSourceDir = file.getAbsolutePath();

		label = (String) pi.applicationInfo.loadLabel(pm);
		// An APK without a label is shown under its package name.
		if(label==null || label.length()==0){
			label=pi.packageName;
		}

		versionCode = pi.versionCode;
		versionName = pi.versionName;
		packageName=pi.packageName;
		
		validAPK = true;		
	}

	public boolean isValid() {
		return validAPK;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getLabel() {
		return label;
	}
	
	/**
	 * Returns -1 for a null path, otherwise 1 unless a minSdkVersion greater than 1 is found as a
	 * hex resource value.
	 */
	public int getMinAndroidSDK() {
		if(path == null) {
			Log.e("APKParser:getMinAndroidSDK","path is null");
			return -1;
		}
		
		int minAndroidSDK = 1;
		try {
			JarFile jarFile = new JarFile(path);

			ZipEntry ze = jarFile.getEntry("AndroidManifest.xml");
			
			InputStream inputStream = jarFile.getInputStream(ze);
			// available() is taken as the full entry size; the array is filled by repeated
			// reads.
			byte[] xml = new byte[inputStream.available()];
			int readTotal = 0;
			while (readTotal < xml.length) {
				int n = inputStream.read(xml, readTotal, xml.length - readTotal);
				if (n < 0) {
					break;
				}
				readTotal += n;
			}
			inputStream.close();
			jarFile.close();
		
			ManifestParser mp = new ManifestParser();
			String[] xmlValues = mp.decompressXML(xml);
			
			// Suchen nach 'minSdkVersion'
			String minSdkString = "minSdkVersion";
			String minSdkVersionValue = null;
			for(int i = 0 ; i < xmlValues.length ; i++) {
				if(xmlValues[i] != null) {
					if(xmlValues[i].contains(minSdkString)) {
						minSdkVersionValue = xmlValues[i];
						Log.d("APKParser:getMinAndroidSDK","Found minSdkVersion in XML "+minSdkVersionValue);
						break;
					}
				}
			}
			if(minSdkVersionValue != null) {
				// skip the attribute name, '=' and the opening quote
				int pos = minSdkVersionValue.indexOf(minSdkString)+minSdkString.length()+2;
				int endPos = minSdkVersionValue.indexOf("\"", pos+1);
				minSdkVersionValue = minSdkVersionValue.substring(pos, endPos);
				// A plain string value is not parsed, so the default of 1 is returned for it.
				if(minSdkVersionValue.contains("resourceID")) {
					minSdkVersionValue = minSdkVersionValue.replace("resourceID ", "");
					if(minSdkVersionValue.contains("0x")) {
						minSdkVersionValue = minSdkVersionValue.replace("0x", "");
						if(minSdkVersionValue.length() > 0 ) {
							int value = Integer.parseInt(minSdkVersionValue,16);
							if(value > 1) {
								Log.d("APKParser:getMinAndroidSDK","minSdkVersion for "+path+" is "+value);
								return value;
							}
						}
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return minAndroidSDK;
	}
	
	/**
	 * Walks the binary manifest and returns each start and end tag as a text line, attributes
	 * included.
	 */
	private class ManifestParser {
		
		private Vector<String> xmlData = new Vector<String>(100);
		
		public final int endDocTag = 0x00100101;
		public final int startTag  = 0x00100102;
		public final int endTag    = 0x00100103;
		
		public String[] decompressXML(byte[] xml) {
			// Compressed XML file/bytes starts with 0x24 bytes of data,
		    // 9 32 bit words in little endian order (LSB first):
		    //   3rd word: offset used as start for the tag search
		    //   4th word is: Number of strings in string table
			int numbStrings = readLittleEndianInt(xml, 4*4);
			// StringIndexTable starts at offset 0x24, an array of 32 bit LE offsets
		    //     of the length/string data in the StringTable.
			int sitOff = 0x24;  // Offset of start of StringIndexTable
			
			// StringTable, each string is represented with a 16 bit little endian 
		    //     character count, followed by the characters.
			int stOff = sitOff + numbStrings*4;  // StringTable follows StrIndexTable
			
			int xmlTagOff = readLittleEndianInt(xml, 3*4);
			
			// search the first start tag; keep the offset if none is found
			for (int ii = xmlTagOff; ii < xml.length - 4; ii += 4) {
				if (readLittleEndianInt(xml, ii) == startTag) {
					xmlTagOff = ii;
					break;
				}
			}
			
			// linearly traverse & output the xmltags.
		    int off = xmlTagOff;
		    
		    int indent   = 0;
		    int startTagLineNo = -2;
		    while (off < xml.length){
		    	int tag0        = readLittleEndianInt(xml,off);
		        // Fields are read before the tag type is known; a tag near the end of the array
		        // can throw, which the caller catches.
		        int lineNo      = readLittleEndianInt(xml,off+2*4);
		        int nameNsSi  = readLittleEndianInt(xml,off+4*4);
		        int nameSi    = readLittleEndianInt(xml,off+5*4);
		        
		        if (tag0 == startTag) { // XML START TAG
		            int numbAttrs = readLittleEndianInt(xml,off+7*4);  // Number of Attributes to follow
		            
		            off += 9*4;  // Skip over 6+3 words of startTag data
		            String name  = compXmlString(xml, sitOff, stOff, nameSi);
		            startTagLineNo=lineNo;
		            // Look for the Attributes
		            StringBuffer sb = new StringBuffer();
		            for (int ii=0; ii<numbAttrs; ii++) {
		            	int attrNameSi=readLittleEndianInt(xml, off+4); // AttrName String Index
		                int attrValueSi=readLittleEndianInt(xml, off+2*4); // AttrValue Str Ind, or FFFFFFFF
		                int attrResId=readLittleEndianInt(xml, off+4*4);  // AttrValue ResourceId or dup AttrValue StrInd
		                off += 5*4;  // Skip over the 5 words of an attribute
		                
		                String attrName = compXmlString(xml, sitOff, stOff, attrNameSi);
		                // A string index of -1 means the value has no string form, so its resource
		                // value is printed in hex instead, which getMinAndroidSDK later parses.
		                String attrValue = attrValueSi!=-1
		                  ? compXmlString(xml, sitOff, stOff, attrValueSi)
		                  : "resourceID 0x"+Integer.toHexString(attrResId);
		                sb.append(" "+attrName+"=\""+attrValue+"\"");
		            }
		            prtIndent(indent, "<"+name+sb+">");
		            indent++;
		        } else if (tag0 == endTag) { // XML END TAG
		            indent--;
		            off += 6*4;  // Skip over 6 words of endTag data
		            String name  = compXmlString(xml, sitOff, stOff, nameSi);
		            prtIndent(indent, "</"+name+">  (line "+startTagLineNo+"-"+lineNo+")");    
		        } else if (tag0 == endDocTag) {  // END OF XML DOC TAG
		            break;
		        } else {
		            Log.d("APKParser::ManifestParser:decompress","  Unrecognized tag code '"+Integer.toHexString(tag0)
		                  +"' at offset "+off);
		            break;
		        }
		    } // end of while loop scanning tags
		    Log.d("APKParser::ManifestParser:decompress","    end at offset "+off);

		    return xmlData.toArray(new String[xmlData.size()]);
		}
		  
		public String compXmlString(byte[] xml, int sitOff, int stOff, int strInd) {
			String result = null;
			// A negative index, such as -1 for a missing namespace, gives null.
			if (strInd < 0) {
				result = null;
			} else {
				int strOff = stOff + readLittleEndianInt(xml, sitOff+strInd*4);
				result = compXmlStringAt(xml, strOff);
			}
			return result;
		}
	      
		public final String spaces = "                                             ";
		  
		public void prtIndent(int indent, String str) {
			// Indentation is capped at the length of spaces, so deep nesting cannot overrun
			// substring.
			Log.d("APKParser::ManifestParser:decompress",spaces.substring(0, Math.min(indent*2, spaces.length())) + str);
			xmlData.add(str);
		}
		
		// compXmlStringAt -- Return the string stored in StringTable format at
		//   offset strOff.  This offset points to the 16 bit string length, which 
		//   is followed by that number of 16 bit (Unicode) chars.
		public String compXmlStringAt(byte[] arr, int strOff) {
			// The length is a 16-bit little-endian count of characters, not bytes.
			int strLen = arr[strOff+1]<<8&0xff00 | arr[strOff]&0xff ;
			byte[] chars = new byte[strLen];
			for (int ii=0;ii<strLen;ii++) {
				// Only the low byte of each 16-bit character is kept, so characters above 0xFF
				// come out wrong.
				chars[ii] = arr[strOff+2+ii*2];
			}
			return new String(chars);  // Hack, just use 8 byte chars
		} 
		
		public int readLittleEndianInt(byte[] arr, int off) {
		    // Example: bytes 02 01 10 00 give 0x00100102, the start tag.
		    return (arr[off+3]<<24)&0xff000000 |
		          (arr[off+2]<<16)&0xff0000 |
		          (arr[off+1]<<8)&0xff00 |
		          arr[off]&0xFF;
		}
	}
}

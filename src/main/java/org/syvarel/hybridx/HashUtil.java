/*
 * Hashes a set of strings with SHA-1 after sorting and concatenating them, and returns 40
 * lowercase hex characters, or null if anything throws.
 */
package org.syvarel.hybridx;

import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;

public class HashUtil {

	public static String sha1(String... args) {
	    try {
			// 参数排序
			Arrays.sort(args);
			// 连接字符串
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < args.length; i++) {
	        	sb.append(args[i]);
	        }
			// 对结果进行sha1哈希
	        MessageDigest md = MessageDigest.getInstance("SHA-1");
	        md.update(sb.toString().getBytes());
	        byte[] digest = md.digest();
	        StringBuffer hexstr = new StringBuffer();
	        String shaHex = "";
	        for (int i = 0; i < digest.length; i++) {
	            shaHex = Integer.toHexString(digest[i] & 0xFF);
	            // Pads single-digit bytes: 0x0A gives "a", which is stored as "0a".
	            if (shaHex.length() < 2) {
	                hexstr.append(0);
	            }
	            hexstr.append(shaHex);
	        }
	        return hexstr.toString();
	    } catch (Exception e) {
	    	Log.w("SHA1: ", e);
	        return null;
	    }
	}
}

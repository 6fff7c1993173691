/*
 * Checks whether a string is made only of Han characters.
 */
package cn.vellafen.Utils;

public class LangUtils {
	// 是否为汉字
	public static boolean isChinese(String str) {
		// Null or empty gives false, and so does any other single char, such as the · in 古丽·买买提.
		if (str == null || str.isEmpty())
			return false;
		for (int i = 0; i < str.length(); i++) {
			if (Character.UnicodeScript.of(str.charAt(i)) != Character.UnicodeScript.HAN)
				return false;
		}
		return true;
	}
}

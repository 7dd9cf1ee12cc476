/*
 * Prints null for an absent Hashtable key, stores a two-string array under "2", and prints that
 * array's default toString.
 */
package com.solvodor.test;

import java.util.Hashtable;
import java.util.Map;

public class Test {

	public static void main(String[] args) {


		Map<String, Object[]> map = new Hashtable<String ,Object[]>();
		String data = null;
		System.out.println(map.get("sss"));
		String ss[] = new String[2];
		ss[0] = "1";
		ss[1] = "2";
		map.put("2", ss);
		System.out.println(ss);

	}

}

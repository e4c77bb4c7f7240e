/*
 * String-keyed parameter map; the title constructor stores its argument under key "title".
 */
package com.lanvilor.core;

import java.util.HashMap;

public class EpomCustomParams extends HashMap<String, Object> {
	private static final String TITLE = "title";
	
	public EpomCustomParams() {
		super();
	}
	
	public EpomCustomParams(String title) {
		super();
		
		put(TITLE, title);
	}
}

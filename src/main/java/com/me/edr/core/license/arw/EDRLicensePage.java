/*
 * Keys for the ARW license page map, each printing its camel-case key through toString instead of
 * its constant name.
 */
package com.me.edr.core.license.arw;

public enum EDRLicensePage {
	
	TITLE("title"),
	ADD_ON_DETAILS_URL("addonDetailsUrl"),
	IS_ENABLED("isEnabled"),
	PURCHASED("purchased"),
	MANAGED("managed"),
	DEVICES("devices");
	
	private final String text;
	 
    private EDRLicensePage(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
	

}

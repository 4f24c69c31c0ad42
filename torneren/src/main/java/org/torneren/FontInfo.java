/*
 * A font's number and name with a used flag; all three fields are public and can be changed.
 */
package org.torneren;

public class FontInfo {
	public String fontNumber;
	public String fontName;
	public boolean used;

	public FontInfo(String fontNumber, String fontName, boolean used) {
		this.fontNumber = fontNumber;
		this.fontName = fontName;
		this.used = used;
	}
}

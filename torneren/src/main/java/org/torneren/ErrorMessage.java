/*
 * Takes the type attribute of the current element and throws if it is absent.
 */
package org.torneren;

//<errorMessage type="type"/>
public class ErrorMessage {
	public String type;

	public ErrorMessage(XML doc) throws Exception {
		this.type = doc.getAttribute("type");
	}
}

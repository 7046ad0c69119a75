// Stand-in for the JSR-120 (Wireless Messaging API) interface, which no registry serves:
// only the members that SmsSender uses.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	public void setPayloadText(String data);
}

/*
 * Sits between senders and reply handlers. send publishes a payload through AmqpChannelManager
 * under an id from nextId. notifyListeners passes each reply, with that id, to every registered
 * listener, and each listener checks the id against its own pending map.
 */
package net.torrevex.partner.assam.messaging;

import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;

import net.torrevex.partner.assam.connection.Attachment;
import net.torrevex.partner.assam.connection.amqp.AmqpChannelManager;

public final class ResponseDispatcher {
	private static ResponseDispatcher instance = null;
	private Vector<ResponseListener> listeners = new Vector<ResponseListener>();
	private static long counter = 0;

	 private ResponseDispatcher(){}

	 public static ResponseDispatcher getInstance(){
		 if(instance==null)
			 instance = new ResponseDispatcher();
		 return instance;
	 }

	 //type 1 publishes with a file path, types 0 and 2 publish the data only
	 public static void send(String data, String uniqueId, int type, String filePath){

		 // A type other than 0, 1 or 2 publishes nothing; publish errors are printed and not
		 // passed to the caller.
		 switch(type){

			 case 0:
				 try {
					 Attachment packet = new Attachment(data, uniqueId);
					 AmqpChannelManager.getInstance().publish(packet);
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
				 break;
			 case 1:
				 try {
					 Attachment packet = new Attachment(data, filePath, uniqueId);
					 AmqpChannelManager.getInstance().publishWithHeader(packet);
				 } catch (Exception e1) {
					 e1.printStackTrace();
				 }
				 break;
			 case 2:
				 try {
					 Attachment packet = new Attachment(data, uniqueId);
					 AmqpChannelManager.getInstance().publish(packet);
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
				 break;

		 }
	 }
	 
	 public static String nextId(){
		 counter++;
		 // A random UUID with the running count appended, so the seventh call gives the UUID text
		 // followed by 7.
		 return UUID.randomUUID().toString() + counter;
	 }

	 public synchronized void notifyListeners(String id, String value){

		 if(listeners!=null && listeners.size() > 0){
			 for(Enumeration<ResponseListener> en=listeners.elements();en.hasMoreElements();){
			    // Each listener call is guarded on its own, so one that throws does not stop the
			    // rest.
			    try {
			    	ResponseListener listener = en.nextElement();
			    	listener.onResponse(id, value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			 }
		 }

	 }

	 public void addListener(ResponseListener listener){

		 // Null and already-registered listeners are ignored.
		 if(listener!=null){
			 if(!listeners.contains(listener)){
				 listeners.addElement(listener);
			 }
		 }

	 }

}

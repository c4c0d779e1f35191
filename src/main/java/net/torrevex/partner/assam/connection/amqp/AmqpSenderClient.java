/*
 * Keeps the class-wide AMQP state for sending commands and handles the JSON replies that come
 * back. handleResponse parses a reply and updates queueReady from its "queue" and "status" keys.
 * When a queue name arrives, it starts the response consumer, then routes the reply by its "cmd"
 * value to EventBus or ResponseDispatcher. buildKeyCommand wraps the Base64 key from computeKey
 * into a cmd 1 JSON command. updatePendingQueue buffers commands in a Vector and flushes them
 * through forwardMessage, and closeConnections shuts down the response channel and both
 * connections and clears the status flags.
 */
package net.torrevex.partner.assam.connection.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.QueueingConsumer;

import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.connection.Attachment;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.messaging.ResponseDispatcher;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.callback.EventBus;
import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.util.Base64Codec;
import net.torrevex.partner.assam.util.DebugLog;

import org.json.JSONObject;

class AmqpSenderClient {

	protected static Connection connection = null;
	protected static Channel channel = null;
	protected static Connection responseConnection = null;
	protected static Channel responseChannel = null;

	protected static String queueName = null;
	protected static QueueingConsumer consumer;
	
	
	/**
	 * This is set to true by a reply carrying "queue". It is set back to false by a reply with
	 * status 3 and by closeConnections.
	 */
	protected static boolean queueReady = false;
	
	protected static Vector<Attachment> listeners = new Vector<Attachment>();
	protected static Vector<Attachment> responseListeners = new Vector<Attachment>();

	/**
	 * Commands waiting to be forwarded, kept in FIFO order by updatePendingQueue.
	 */
	protected static Vector<String> pendingCommands = new Vector<String>();

	protected static volatile boolean running = false;
	protected static volatile boolean connected = false;
	
	private static String logTag = "SenderClientAmqp";
	
	protected String rpcQueue = "rpc_queue";
	
	/**
	 * Parses a JSON server response and routes it by its "cmd" value.
	 * Returns false for empty or non-JSON input, on errors and when the key was rejected.
	 */
	protected static boolean handleResponse(final String response, final String senderId) {
		// The result stays false unless every step below completes. A null response (through
		// trim), malformed JSON or a missing key read with getString throws, and the catch then
		// logs the error and returns false.
		boolean isHandled = false;
		try {
			if (DebugLog.enabled) { DebugLog.log("Response::: " + response); }
			
			if (response.trim().equals("")) {
				return false;
			}
			
			if (!response.trim().startsWith("{")) {
				return false;
			}
			
			JSONObject json = new JSONObject(response);

			// A full sync starts only when the value reads exactly "true".
			if (json.has("sync_required")) {
				if (json.getString("sync_required").equals("true")) {
					MessageHandlers.getInstance().startSync(true);
				}
			}
			
			// A reply naming a queue stores that name and starts the consumer before the cmd
			// routing below runs.
			if (json.has("queue")) {
				if (json.getString("queue") != null) {
					queueReady = true;
					AmqpConnection.setResponseQueue(json.getString("queue"));
					AmqpConnection.getInstance().startConsumer();
				}
			}
			
			if (json.has("status")) {
				// The value is compared through toString, so both a numeric 3 and a string "3"
				// mark the queue as not ready.
				if (json.get("status").toString().equals("3")) {
					queueReady = false;
				}
			}
			
			if (json.has("cmd")) {
				String cmd = json.getString("cmd");
				// A reply whose cmd is in neither set is still counted as handled, as long as
				// nothing threw.
				if (cmd.equals("6") || cmd.equals("4") || cmd.equals("7")) {
					EventBus.getInstance().dispatch(senderId, response);
				}
				if (cmd.equals("3") || cmd.equals("2") || cmd.equals("8") || cmd.equals("13")
						|| cmd.equals("9") || cmd.equals("10") || cmd.equals("12") || cmd.equals("11")
						|| cmd.equals("15")) {
					ResponseDispatcher.getInstance().notifyListeners(senderId, response);
				}

				// If cmd is "1" and status is "10001", sound is switched off and the method
				// returns false. If "status" is absent, getString throws, and the catch also gives
				// false.
				if (cmd.equals("1") && json.getString("status").equals("10001")) {
					CashewnutApplication.soundEnabled = false;
					return false;
				}
				
			}
			
			isHandled = true;

		} catch (Exception exc) {
			DebugLog.log(logTag + exc.getMessage());
		}

		return isHandled;
	}

	/**
	 * Gives "" instead of a command with a blank key. For example, a key "abc" yields
	 * {"cmd":1,"key":"abc"}.
	 */
	protected static String buildKeyCommand() {
		String keyCommand = "";
		String key = computeKey();
		if (key != null && !key.trim().equals("")) {
			keyCommand = "{\"cmd\":1,\"key\":\""+key+"\"}";
		}
		return keyCommand;
	}

	/**
	 * Builds the key from the user profile, the account label and the device id;
	 * returns an empty string when any of them is missing.
	 */
	protected static String computeKey() {
	
		byte[] xorKey;
		
		UserAccount.getInstance();
		AccountMapper accountMapper = AccountMapper.getInstance();
		UserProfile userProfile = UserAccount.loadUser();
		Record account = accountMapper.getAccount();
		AccountHandler.getInstance();
		String deviceId = AccountHandler.getDeviceId();
	
		// Values made only of whitespace count as empty because of trim. A null device id also
		// returns "".
		if (userProfile.record.trim().equals("") || userProfile.password.trim().equals("") || account.cashewnutId.trim().equals("") || deviceId == null) {
			return "";
		}
	
		String macId = account.cashewnutId;
		String imei = deviceId;
		
		// The four values are joined with no separators, in the order record, password, account
		// id, device id, and then encoded with the platform default charset.
		xorKey = new String(userProfile.record + "" + userProfile.password + "" + macId + "" + imei).getBytes();
	
		return Base64Codec.encode(xorKey);
	}

	protected static void closeConnections() {
			 if (DebugLog.enabled) {DebugLog.log("respnse and request connection close------");}
			 	// This local copy of responseChannel hides the static request channel field. The
			 	// request channel is not closed directly and goes down with its connection.
			 	Channel channel = responseChannel;
	 
			 	if (channel != null && channel.isOpen()) {
				      try {
				        channel.close();
				      } catch (Exception exc) {
				    	  DebugLog.logWithTag(logTag, exc.getMessage());
				      }
			    }
			    
			 	 // Each close has its own try block, so one failure does not skip the next close
			 	 // or the flag reset.
			 	 try {
				      if (connection != null && connection.isOpen()) {
				    	  connection.close();
				      }   
			    } catch (Exception exc) {
			    	DebugLog.log(logTag + exc.getMessage());
			    }
			 	 
			   try {
				      if (responseConnection != null && responseConnection.isOpen()) {
				    	  responseConnection.close();
				      }   
			   }catch (Exception exc) {
			    	DebugLog.log(logTag + exc.getMessage());
			   }
			    
			   // All three flags are cleared whatever the close calls did.
			   connected = false;
			   running = false;
			   queueReady = false;
	}
	
	public void forwardMessage(final String response) {
		// Each forwarded command is passed with "-1" as the second argument.
		ResponseDispatcher.getInstance().notifyListeners(response, "-1");
	}

/**
 * Action 1 adds the command to the pending queue, 2 removes it,
 * 3 forwards and removes every pending command.
 */
protected final synchronized void updatePendingQueue(final String command, final int action) {
	// Any action value other than 1, 2 or 3 leaves the queue unchanged. Action 2 removes only the
	// first equal entry, so duplicates remain.
	try {
		switch (action) {
		case 1:
			pendingCommands.add(command);
			break;
		case 2:
			pendingCommands.remove(command);
			break;
		case 3:
			// Each pass forwards the head and then removes it by value, and remove drops the first
			// equal element, which is that head. If forwardMessage throws, the catch ends the loop
			// and leaves that command and the rest queued.
			while (pendingCommands.size() > 0) {
				String pendingCommand = pendingCommands.get(0);
				forwardMessage(pendingCommand);
				pendingCommands.remove(pendingCommand);
			}
			break;
		}
	} catch (Exception exc) {
		DebugLog.logWithTag(logTag, exc.getMessage());
	}
}

}

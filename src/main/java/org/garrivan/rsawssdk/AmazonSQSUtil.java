/*
 * Wraps Amazon SQS calls: a static factory builds a client from an access key pair, and every
 * other operation takes that client as an argument instead of holding one. A typical flow builds
 * an attribute map with setMessageAttributes, passes it to sendMessage, later pulls a batch with
 * getMessages, and removes handled messages by receipt handle with deleteMessages. The class keeps
 * no per-instance state; its static logger and mapper are shared by all callers.
 */
package org.garrivan.rsawssdk;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResult;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResultEntry;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.MessageAttributeValue;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AmazonSQSUtil {
	
	private static final ObjectMapper objectMapper = new ObjectMapper();
	private static final Logger logger = Logger.getLogger(AmazonSQSUtil.class.getName());
			
	/**
	 * Each call creates a new client from the key pair alone, so callers should keep the returned
	 * instance and reuse it across the other methods.
	 */
	public static AmazonSQS getSQSClient(String awsAccessKey, String awsSecretKey) throws Exception{

		logger.info("AmazonSQSUtil Init method called- creating SNS client");
		AWSCredentials awsCredentials = new BasicAWSCredentials(awsAccessKey, awsSecretKey);
		AmazonSQS sqs = new AmazonSQSClient(awsCredentials);
		logger.info("AmazonSQSUtil Init method Sucessfully created SNS client");
		return sqs;
	}
		
	public String sendMessage(String data, String queueName, 
			Map<SQSAttribute,String> attribs, AmazonSQS sqs) throws Exception{
		if(data == null || queueName == null){
			throw new Exception("AmazonSQSUtil:sendMessge() data and queueName are mandatory");
		}
		
		logger.info("AmazonSQSUtil: Sending message to "+queueName);
		// The queueName argument goes in as the queue URL, so callers must pass the full queue URL
		// rather than a bare queue name.
		SendMessageRequest req = new SendMessageRequest().withQueueUrl(queueName).withMessageBody(data); 
		//set message attributes
		if (attribs != null) {
			// Each entry becomes a String-typed message attribute named after the enum constant,
			// e.g. MSGTYPE mapped to "order" is sent as attribute "MSGTYPE" with value "order".
			Iterator<SQSAttribute> itr1 = attribs.keySet().iterator(); 
			while(itr1.hasNext()){
				SQSAttribute name = itr1.next();
				String value = attribs.get(name);
				req.addMessageAttributesEntry(name.toString(),
						new MessageAttributeValue().withDataType("String").withStringValue(value));
			}
		}
		SendMessageResult result = sqs.sendMessage(req);
		logger.info("AmazonSQSUtil: Sucessfully sent message to  "+
				queueName +" MessageId "+result.getMessageId());
		return result.getMessageId(); 
		
	}
	
	public static List<Message> getMessages(String queueName, AmazonSQS sqs) throws Exception{
		if(queueName == null){
			throw new Exception("AmazonSQSUtil: getMessages  queueName are mandatory");
		}
		
		logger.info("AmazonSQSUtil: Checking  messages in "+queueName );
		// Asking for all system and message attributes makes the attributes set by sendMessage
		// come back on each received message.
		ReceiveMessageRequest req = new ReceiveMessageRequest(queueName);
		req.withAttributeNames("All");
		req.withMessageAttributeNames("All");
		// One call returns at most ten messages, so draining a larger queue takes repeated calls.
		req.withMaxNumberOfMessages(10); //max is 10
		
		ReceiveMessageResult rslt = sqs.receiveMessage(req);
		List<Message> msgs = rslt.getMessages();
		// A non-null list may still be empty when no messages were waiting; the list is returned
		// to the caller as the SDK gave it.
		if(msgs != null){
			logger.info("AmazonSQSUtil: Received"+
					queueName +" MessageId "+msgs.size());
		}else{
			logger.info("AmazonSQSUtil: Zero message received "+
					queueName );
		}
		return msgs;
	}
	
	public static void deleteMessages(String queueName, List<String> handles , AmazonSQS sqs) throws Exception{
		if(queueName == null){
			throw new Exception("AmazonSQSUtil: deleteMessages  queueName are mandatory");
		}
		
		// An empty handle list is treated as an error rather than a no-op, so callers must check
		// before calling.
		if(handles == null || handles.size() < 1){
			throw new Exception("AmazonSQSUtil: deleteMessages  Nothing to delete returning..");
		}
		
		logger.info("AmazonSQSUtil: Deleting  messages from "+queueName);
		DeleteMessageBatchRequest batchReq = new DeleteMessageBatchRequest(queueName);
		List<DeleteMessageBatchRequestEntry> batchEntryList = new ArrayList<DeleteMessageBatchRequestEntry>(handles.size());
		int size = handles.size();
		// Entry ids are list positions as strings, e.g. handles [a, b, c] get ids "0", "1", "2",
		// so each result id parses back to its index in handles.
		for(int i=0;i<size;i++){
			batchEntryList.add(new DeleteMessageBatchRequestEntry().withId(Integer.toString(i)).withReceiptHandle(handles.get(i)));
		}
		batchReq.setEntries(batchEntryList);
		//use the batch delete messages requests
		DeleteMessageBatchResult batchRslt = sqs.deleteMessageBatch(batchReq);
		//retrive the ones that were sucesfully deleted
		List<DeleteMessageBatchResultEntry> sucessFullDeletions = batchRslt.getSuccessful();
		// Successes and failures are only logged by index; nothing is retried or returned, so the
		// caller cannot tell which handles failed.
		Iterator<DeleteMessageBatchResultEntry> itr = sucessFullDeletions.iterator();
		while(itr.hasNext()){
			DeleteMessageBatchResultEntry sucessListItm = itr.next(); 
			int index = Integer.parseInt(sucessListItm.getId()); //retrieve deleted index
			logger.info("Sucessfully deleted "+index);
		}
		//retrive the ones that were failed deleted
		List<BatchResultErrorEntry> failedDeletions = batchRslt.getFailed();
		Iterator<BatchResultErrorEntry> failedListIterator = failedDeletions.iterator();
		while(failedListIterator.hasNext()){
			BatchResultErrorEntry failedDeletionItm = failedListIterator.next();
			int index = Integer.parseInt(failedDeletionItm.getId()); //retrieve failed index
			logger.info("Failed To Delete "+index);
		}
	}
	
	
	/**
	 * Builds exactly the three keys sendMessage expects; null arguments are stored as null values.
	 */
	public Map<SQSAttribute, String> setMessageAttributes(String location, String organization, String msgType) throws Exception{
		Map<SQSAttribute,String> attribs = new HashMap<SQSAttribute, String>();
		attribs.put(SQSAttribute.EXTLOCATIONID, location);
		attribs.put(SQSAttribute.EXTORGANIZATIONID, organization);
		attribs.put(SQSAttribute.MSGTYPE, msgType);
		return attribs;
		
	}

}

/*
 * Starts a local SQS-compatible server and points an SDK client at it. It then sends two messages,
 * each with location, organization and type attributes, prints each received message with those
 * attributes, and deletes them in one call using their receipt handles.
 */
package org.garrivan.rsawssdk;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;

import java.util.ArrayList;
import java.util.List;

/** Sends, receives and deletes two messages through AmazonSQSUtil; ElasticMQ on localhost stands in for Amazon SQS. */
public class Example {

	public static void main(String[] args) throws Exception {
		SQSRestServer server = SQSRestServerBuilder.withDynamicPort().withInterface("localhost").start();
		try {
			// The port is only known once the server has bound, so this wait must come before the
			// endpoint is set.
			int port = server.waitUntilStarted().localAddress().getPort();
			AmazonSQS sqs = AmazonSQSUtil.getSQSClient("accessKey", "secretKey");
			sqs.setEndpoint("http://localhost:" + port);
			String queueUrl = sqs.createQueue("example").getQueueUrl();

			AmazonSQSUtil util = new AmazonSQSUtil();
			util.sendMessage("first order", queueUrl, util.setMessageAttributes("LOC-1", "ORG-1", "ORDER"), sqs);
			util.sendMessage("second order", queueUrl, util.setMessageAttributes("LOC-2", "ORG-1", "ORDER"), sqs);

			List<String> handles = new ArrayList<String>();
			for (Message msg : AmazonSQSUtil.getMessages(queueUrl, sqs)) {
				// Every message here was sent with all three attributes, so each get returns a
				// value; a message without them would throw NullPointerException.
				System.out.println(msg.getBody() + " location=" + msg.getMessageAttributes().get("EXTLOCATIONID").getStringValue()
						+ " organization=" + msg.getMessageAttributes().get("EXTORGANIZATIONID").getStringValue()
						+ " type=" + msg.getMessageAttributes().get("MSGTYPE").getStringValue());
				handles.add(msg.getReceiptHandle());
			}
			AmazonSQSUtil.deleteMessages(queueUrl, handles, sqs);
			sqs.shutdown();
		} finally {
			// Because this is in finally, the server is stopped even when a step above throws.
			server.stopAndWait();
		}
	}
}

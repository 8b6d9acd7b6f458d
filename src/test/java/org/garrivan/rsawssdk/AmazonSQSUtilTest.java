/*
 * Tests AmazonSQSUtil against an ElasticMQ SQS server running in-process on a dynamic localhost
 * port. One server and one client are shared by every test: they are started once before the class
 * and shut down after it. Each test gets its own randomly named queue, so messages left by one
 * test cannot reach another. The tests cover sending with and without attributes, receiving, batch
 * deletion with one invalid handle, and rejection of missing input.
 */
package org.garrivan.rsawssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AmazonSQSUtilTest {

	private static SQSRestServer server;
	private static AmazonSQS sqs;
	private final AmazonSQSUtil util = new AmazonSQSUtil();
	private String queueUrl;

	@BeforeClass
	public static void startServer() throws Exception {
		server = SQSRestServerBuilder.withDynamicPort().withInterface("localhost").start();
		sqs = AmazonSQSUtil.getSQSClient("accessKey", "secretKey");
		// waitUntilStarted blocks until the server is bound, so the dynamic port is known before
		// the client endpoint is set.
		sqs.setEndpoint("http://localhost:" + server.waitUntilStarted().localAddress().getPort());
	}

	@AfterClass
	public static void stopServer() {
		sqs.shutdown();
		server.stopAndWait();
	}

	@Before
	public void createQueue() {
		// A UUID in the name gives each test an empty queue of its own.
		queueUrl = sqs.createQueue("q" + UUID.randomUUID()).getQueueUrl();
	}

	@Test
	public void sendsTaggedMessagesAndReceivesThemWithTheirAttributes() throws Exception {
		String taggedId = util.sendMessage("tagged", queueUrl, util.setMessageAttributes("LOC", "ORG", "TYPE"), sqs);
		String plainId = util.sendMessage("plain", queueUrl, null, sqs);

		// Messages are keyed by body because receive order is not fixed; the size check assumes
		// both arrive in the single getMessages call.
		Map<String, Message> byBody = new HashMap<String, Message>();
		for (Message msg : AmazonSQSUtil.getMessages(queueUrl, sqs)) {
			byBody.put(msg.getBody(), msg);
		}
		assertEquals(2, byBody.size());
		Message tagged = byBody.get("tagged");
		assertEquals(taggedId, tagged.getMessageId());
		assertEquals("LOC", tagged.getMessageAttributes().get("EXTLOCATIONID").getStringValue());
		assertEquals("ORG", tagged.getMessageAttributes().get("EXTORGANIZATIONID").getStringValue());
		assertEquals("TYPE", tagged.getMessageAttributes().get("MSGTYPE").getStringValue());
		assertEquals(plainId, byBody.get("plain").getMessageId());
		// A message sent with null attributes comes back with an empty attribute map, not a null
		// one.
		assertTrue(byBody.get("plain").getMessageAttributes().isEmpty());
	}

	@Test
	public void deletesReceivedMessagesAndSurvivesAFailedEntry() throws Exception {
		util.sendMessage("one", queueUrl, null, sqs);
		util.sendMessage("two", queueUrl, null, sqs);
		List<String> handles = new ArrayList<String>();
		for (Message msg : AmazonSQSUtil.getMessages(queueUrl, sqs)) {
			handles.add(msg.getReceiptHandle());
		}
		// The bogus handle puts one failing entry in the batch. The test then passes only if
		// deleteMessages does not throw and still deletes the two valid messages.
		handles.add("not-a-receipt-handle");

		AmazonSQSUtil.deleteMessages(queueUrl, handles, sqs);

		Map<String, String> attrs = sqs.getQueueAttributes(queueUrl,
				Arrays.asList("ApproximateNumberOfMessages", "ApproximateNumberOfMessagesNotVisible")).getAttributes();
		// Both counts must be zero, because a message that was received but not deleted still
		// counts as not visible.
		assertEquals("0", attrs.get("ApproximateNumberOfMessages"));
		assertEquals("0", attrs.get("ApproximateNumberOfMessagesNotVisible"));
	}

	@Test
	public void throwsOnMissingInput() {
		assertRejects(() -> util.sendMessage(null, queueUrl, null, sqs));
		assertRejects(() -> util.sendMessage("data", null, null, sqs));
		assertRejects(() -> AmazonSQSUtil.getMessages(null, sqs));
		// An empty handle list is treated as missing input, like a null argument.
		assertRejects(() -> AmazonSQSUtil.deleteMessages(queueUrl, Collections.<String>emptyList(), sqs));
	}

	/** The library's own checked Exception, not one the SDK or the server raises. */
	private static void assertRejects(ThrowingRunnable call) {
		// Comparing the exact class makes a subclass, such as an SDK runtime exception, fail the
		// check.
		assertEquals(Exception.class, assertThrows(Exception.class, call).getClass());
	}
}

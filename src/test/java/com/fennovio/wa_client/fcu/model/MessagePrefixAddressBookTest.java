package com.fennovio.wa_client.fcu.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MessagePrefixAddressBookTest {

	@Test
	public void matchesTheLongestRegisteredPrefixThatTheMessageStartsWith() {
		NamedMessageRecipientPAB book = new NamedMessageRecipientPAB();
		ImprovedMessageRecipient recipient = (message, prefix) -> { };
		book.putNamedMessageRecipient("?", recipient, "any read");
		book.putNamedMessageRecipient("?050\u000c", recipient, "locks");
		book.putNamedMessageRecipient("d", null, "");

		assertEquals("?050\u000c", book.getLongestKnownPrefixInMessage("?050\u000c00112233".getBytes()));
		assertEquals("?", book.getLongestKnownPrefixInMessage("?0E0\u00027800".getBytes()));
		assertEquals("?", book.getLongestKnownPrefixInMessage("?0".getBytes()));
		assertEquals("d", book.getLongestKnownPrefixInMessage("d1b58".getBytes()));
		assertNull(book.getLongestKnownPrefixInMessage("r14".getBytes()));
		assertEquals(2, book.getRecipientsForPrefix("?").size() + book.getRecipientsForPrefix("d").size());
		assertNull(book.getRecipientsForPrefix("r"));
	}
}

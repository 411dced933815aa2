/*
 * Tests an application context whose conversation-scoped beans keep one instance per conversation
 * handle returned by startConversation, while the shared bean is one object everywhere. Both tests
 * load the same XML definitions and call refresh before use. Asking for a scoped bean with an
 * unknown handle, or with no handle, fails.
 */
package com.dorlera.spring;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConversationalClassPathXMLApplicationContextTest
{

  @Test
  public void conversationScopedBeanIsOneInstancePerConversation()
  {
    ConversationalClassPathXMLApplicationContext context = new ConversationalClassPathXMLApplicationContext("com/dorlera/spring/conversation.xml");
    context.refresh();
    // Each call returns a separate handle, which later lookups and additions take as their last
    // argument.
    Object first = context.startConversation();
    Object second = context.startConversation();

    List<?> basket = context.getBean("basket", first);
    assertSame(basket, context.getBean("basket", first));
    assertNotSame(basket, context.getBean("basket", second));
    // A bean outside conversation scope is the same object with or without a handle.
    assertSame(context.getBean("shared"), context.getBean("shared", second));

    List<String> added = new ArrayList<String>();
    // addBean places an object under a name within one conversation, and later lookups there
    // return that object.
    context.addBean("basket", added, second);
    assertSame(added, context.getBean("basket", second));
    context.addBean("extra", "text", first);
    assertSame("text", context.getBean("extra", first));
  }

  @Test
  public void unknownConversationIsRefused()
  {
    ConversationalClassPathXMLApplicationContext context = new ConversationalClassPathXMLApplicationContext("com/dorlera/spring/conversation.xml");
    context.refresh();
    try {
      // A handle that startConversation did not return is refused with IllegalStateException.
      context.getBean("basket", new Object());
      fail();
    } catch (IllegalStateException expected) {
      // expected
    }
    try {
      // Without a handle the scoped bean cannot be resolved; any runtime exception counts as the
      // expected failure.
      context.getBean("basket");
      fail("outside a conversation");
    } catch (RuntimeException expected) {
      // expected
    }
  }
}

package com.dorlera.spring;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * Scope providing session-independent, client-delineated "conversations".
 * All Spring beans instantiated in this conversation scope are uniquely constructed
 * and remain in memory, unique to this conversation, until the conversation is ended.
 *
 */
public class ConversationalScope implements Scope
{

  /** Intrinsic lock object for synchronization. */
  private final Object lock = new Object();
  /** Cache of conversation-scoped Spring beans. */
  private final Map<Object, Map<String, Object>> conversationCache = new WeakHashMap<Object, Map<String, Object>>();
  /** Current conversation. */
  private Object currentConversation;

  /**
   * Returns the Spring bean of the given name in the current conversation. If the Spring
   * bean has already been instantiated, the method simply returns the instance. Otherwise,
   * it will construct the Spring bean using the provided factory.
   *
   * @param   beanName  String name of the Spring bean.
   * @param   objectFactory  Factory for creating instances of the Spring bean.
   *
   * @return  Spring bean instance.
   *
   * @throws  IllegalStateException  If no current conversation is established.
   */
  public Object get(String beanName, ObjectFactory objectFactory)
  {
    // This lock is reentrant on the same thread. getBean already holds it when the factory calls
    // back into get. Nested conversation-scoped dependencies also re-enter here while it is held.
    synchronized (lock) {
      // The current conversation is only non-null while getBean is running. Any other path into
      // get fails here.
      if (currentConversation == null) {
        throw new IllegalStateException(
          "A conversationally scoped bean was requested " +
          "outside the scope of a conversation.");
      }
      final Map<String, Object> conversationalBeans = conversationCache.get(currentConversation);
      // containsKey is used rather than a null test, so a null returned by the factory is cached
      // instead of being rebuilt on every call.
      if (conversationalBeans.containsKey(beanName)) {
        return conversationalBeans.get(beanName);
      } else {
        Object bean = objectFactory.getObject();
        conversationalBeans.put(beanName, bean);
        return bean;
      }
    }
  }

  /**
   * Returns the Spring bean identified by <code>beanName</code> in the given conversation.
   *
   * @param   <T>  Parameterized type of Spring bean.
   * @param   beanName  ID of Spring bean.
   * @param   conversationToken  Unique handle for the conversation.
   * @param   beanFactory  Spring bean factory.
   *
   * @return  Spring bean instance.
   * 
   * @throws  IllegalStateException  If the conversation token is invalid or the conversation has ended.
   */
  @SuppressWarnings("unchecked")
  public <T> T getBean(final String beanName, final Object conversationToken, final BeanFactory beanFactory)
  {
    synchronized (lock) {
      invariant(conversationToken);
      // The token is published only for the duration of the factory call. finally clears it even
      // when creation throws, so a later get cannot reuse it.
      currentConversation = conversationToken;
      try {
        // The cast is unchecked. A wrong T surfaces as a ClassCastException where the caller
        // assigns the result.
        return (T) beanFactory.getBean(beanName);
      } finally {
        currentConversation = null;
      }
    }
  }

  /**
   * Adds a precreated Spring bean to the conversation cache.
   *
   * @param   beanName  Bean ID.
   * @param   beanToAdd  Bean instance.
   * @param   conversationToken  Unique handle for the conversation.
   *
   * @return  Any previously added Spring bean instance.
   *
   * @throws  IllegalStateException  If the conversation token is invalid or the conversation has ended.
   */
  public Object addBean(final String beanName, final Object beanToAdd, final Object conversationToken)
  {
    synchronized (lock) {
      invariant(conversationToken);
      Map<String, Object> conversationalBeans = conversationCache.get(conversationToken);
      // Replaces any bean already cached under this name and returns it, or null if there was
      // none.
      return conversationalBeans.put(beanName, beanToAdd);
    }
  }
  
  /**
   * Not implemented.
   *
   * @return  never
   *
   * @throws  UnsupportedOperationException
   */
  public String getConversationId()
  {
    throw new UnsupportedOperationException("getConversationId not implemented.");
  }

  /**
   * Throws an exception if the given token does not correspond to an active conversation.
   *
   * @param   conversationToken  Conversation handle.
   *
   * @throws  IllegalStateException  If <code>conversationToken</code> is invalid
   *            or the conversation has ended.
   */
  private void invariant(final Object conversationToken)
  {
    // Both callers already hold the lock, so this re-entry on the same thread does not block.
    synchronized (lock) {
      // Tokens are plain Objects compared by identity. The cache holds them weakly, so a token no
      // caller references any more, along with its beans, can drop out and then fails this check.
      if (!(conversationCache.containsKey(conversationToken))) {
        throw new IllegalStateException(
          "The conversation token is either invalid or the conversation has ended");
      }
    }
  }

  /**
   * Removes the Spring bean of the given name.
   *
   * @param  name  Name of the Spring bean.
   *
   * @return never
   *
   * @throws  UnsupportedOperationException.
   */
  public Object remove(final String name)
  {
    throw new UnsupportedOperationException("remove not implemented.");
  }

  /**
   * Does not support registration of destruction callbacks.
   *
   * @param  name  name of the Spring bean to destroy.
   * @param  callback  unused.
   *
   * @throws  UnsupportedOperationException.
   */
  public void registerDestructionCallback(String name, Runnable callback)
  {
    throw new UnsupportedOperationException("registerDestructionCallback not implemented.");
  }

  /**
   * Starts a new conversation. Conversations are identified by a unique token.
   *
   * @return A unique token for the new conversation.
   */
  public Object startConversation()
  {
    synchronized (lock) {
      // A fresh Object is unique by identity, so no two conversations can share a key.
      final Object newConversation = new Object();
      conversationCache.put(newConversation, new HashMap<String, Object>());
      return newConversation;
    }
  }
  
}

package com.dorlera.spring;

import com.dorlera.util.Validator;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * A class path XML application context that can construct Spring beans in
 * conversation scope.
 *
 */
public class ConversationalClassPathXMLApplicationContext
  extends GenericApplicationContext
{

  /**
   * Reference to the conversation controller, which also serves as the
   * Spring bean scope.
   */
  private final ConversationalScope conversationController;

  /**
   * Instantiates a new application context loading the given XML bean definition file.
   *
   * @param   configFile  Class loader relative path to the XML bean definition file.
   *
   * @throws  BeansException  On failure to load the application context.
   */
  public ConversationalClassPathXMLApplicationContext(final String configFile)
    throws BeansException
  {
    // The scope is created before registration because refresh() re-registers this same instance.
    // That means the bean factory always points at the cache this context reads from.
    conversationController = new ConversationalScope();

    // Register the conversation scope, then load the bean definitions from the configuration file
    getBeanFactory().registerScope("conversation", conversationController);
    // The context itself is passed as the bean definition registry, so the definitions land in
    // this context's own bean factory.
    final XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(this);
    reader.loadBeanDefinitions(new ClassPathResource(configFile));
  }

  /**
   * Returns a Spring bean of type <code>T</code> with the given ID and associated
   * with the given conversation token.
   *
   * @param   <T>  Spring bean type parameter
   * @param   name  Spring bean ID.
   * @param   conversationToken  Token representing the conversation scope.
   *
   * @return  The Spring bean typed to <code>T</code>.
   *
   * @throws  BeansException  If the bean could not be created.
   */
  public <T> T getBean(final String name, final Object conversationToken)
    throws BeansException
  {
    Validator.notNull("name", name);
    Validator.notNull("conversationToken", conversationToken);
    // Lookup goes through the scope rather than the factory directly. The scope must set the
    // current conversation around the factory call.
    return conversationController.getBean(name, conversationToken, this);
  }

  /**
   * Adds an already created Spring bean to the conversation cache.
   *
   * @param   beanName  Bean ID.
   * @param   bean  Bean instance.
   * @param   conversationToken  Conversation token for cache entry.
   */
  public void addBean(String beanName, Object bean, final Object conversationToken)
  {
    // Explicitly add ID to the BeanDefinition.
    if (!containsBeanDefinition(beanName)) {
      // The definition is built from the instance's runtime class and marked conversation scoped.
      // A later getBean by this name then resolves through the scope cache. An existing definition
      // is left untouched, keeping its own scope.
      RootBeanDefinition def = new RootBeanDefinition(bean.getClass());
      def.setScope("conversation");
      getDefaultListableBeanFactory().registerBeanDefinition(beanName, def);
    }
    conversationController.addBean(beanName, bean, conversationToken);
  }

  @Override
  public void refresh()
    throws BeansException, IllegalStateException {
    // If the superclass constructor reached refresh() before this constructor ran, the field would
    // still be null. The check below skips registration in that case.
    super.refresh();
    // Re-add the Scope to the bean factory after refreshing
    if (conversationController != null) {
      // The same scope instance is registered again after refresh, so beans cached before and
      // after refresh share one conversation store.
      getBeanFactory().registerScope("conversation", conversationController);
    }
  }

  /**
   * Returns a new conversation token associated with this controller.
   *
   * @return  New conversation.
   */
  public Object startConversation()
  {
    return conversationController.startConversation();
  }
  
}

package com.fenvetro.jnlp.platform.impl.unix.mac;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * It all basically may be implemented as very generic thing. Below, in comments should be methods implementation.
 *
 * For FullScreenHandler:
 *
 *    void windowEnteredFullScreen(FullScreenEvent ev)
 *    void windowEnteringFullScreen(FullScreenEvent ev)
 *    void windowExitedFullScreen(FullScreenEvent ev)
 *    void windowExitingFullScreen(FullScreenEvent ev)
 *       ...
 *      noop() {
 *          return null;
 *      }
 *
 * // Can be like this for the rest of interfaces.
 *   For AboutHandler:
 *
 *    public void handleAbout(final AboutEvent e) {
 *   // receive the AboutEvent and perform some task
 *   }
 *
 *   // Implementation: Do not performs some task =)
 *   noop() {
 *      return null;
 *   }
 *
 */
public class BaseMacInvocationHandler implements InvocationHandler {
    
    //Generic handler, clear interface as example FullScreenHandler
    private final Object genericHandler;

    // Generic event interface, usually it has the same methods as the mac native event
    // like FullScreenEvent
    private final Class genericEventClass;

    BaseMacInvocationHandler(final Object genericHandler, final Class genericEventClass) {
        this.genericHandler = genericHandler;
        this.genericEventClass = genericEventClass;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        // Create some generic event (like FullScreenEvent)
        final Object ev = createGenericEvent(args[0]);
        try {
            // try to invoke generic method by reflection (e.g. windowEnteredFullScreen)
            final Method m = genericHandler.getClass().getMethod(method.getName(), genericEventClass);
            return m.invoke(genericHandler, ev);
        } catch (NoSuchMethodException mex) {
            // most of methods in generic interface looks like this void d(SomeEvent ev);
            // so we can ignore any NoSuchMethodException, no exceptions will be propogated.
            // This code works as long as we fail to find a method in generic method
            // we will not fail
            return null;
        }
    }

    private Object createGenericEvent(final Object event) {

        final InvocationHandler invocationHandler = new InvocationHandler() {
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
                // so here we delegate java calls into caught mac native events
                final Method m = event.getClass().getMethod(method.getName(), method.getParameterTypes());
                return m.invoke(event, args);
            }
        };

        // We dynamically(!) create our own event type "delegate" to mac native,
        // it guarantees total backward compatible and any changes inside events will not affect us.
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { genericEventClass }, invocationHandler);
    }
}

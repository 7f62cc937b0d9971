package st.ata.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps an object so that the time of every call through its interfaces is logged. Only done when
 * the system property named by the caller is set; otherwise the target itself is returned.
 */
public class TimingProxy implements InvocationHandler {

    private static final Logger LOGGER = Logger.getLogger(TimingProxy.class.getName());

    private final Object mTarget;

    private final String mTag;

    private TimingProxy(final Object target, final String tag) {
        mTarget = target;
        mTag = tag;
    }

    public static Object newInstance(final Object target, final String tag, final String sysProp) {
        // A null target, or an unset property, returns the target unwrapped and adds no timing.
        if (target == null || System.getProperty(sysProp) == null) {
            return target;
        }
        // A set, because Proxy rejects an interface named twice, and a class and its superclass
        // can both name one.
        final LinkedHashSet interfaces = new LinkedHashSet();
        // Only interfaces declared on the class chain are collected; the proxy implements no
        // others.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            final Class[] is = c.getInterfaces();
            for (int i = 0; i < is.length; i++) {
                interfaces.add(is[i]);
            }
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                (Class[]) interfaces.toArray(new Class[interfaces.size()]), new TimingProxy(target, tag));
    }

    public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
        final long start = System.nanoTime();
        try {
            // the interface may be package-private to the target's package
            m.setAccessible(true);
            return m.invoke(mTarget, args);
        } catch (final InvocationTargetException e) {
            // Rethrows the target's own exception, so callers see exactly what an unwrapped call
            // would throw.
            throw e.getCause();
        } finally {
            // The timing is logged in the finally block, so calls that throw are timed too.
            if (LOGGER.isLoggable(Level.INFO)) {
                // The time is logged in microseconds: 2500000 ns is logged as 2500 us.
                LOGGER.info(mTag + " " + m.getName() + " " + (System.nanoTime() - start) / 1000 + " us");
            }
        }
    }
}

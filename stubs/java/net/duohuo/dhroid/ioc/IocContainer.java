// Stand-in for the dhroid library's IoC container (net.duohuo.dhroid.ioc.IocContainer), written from its callers.
package net.duohuo.dhroid.ioc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out objects by type or by name. A bound type gets its binding's object. An unbound
 * concrete class is made once and then shared under its name (or its class when no name is
 * given), so every screen that injects, say, the EventBus gets the same one.
 */
public final class IocContainer {
	private static final IocContainer share = new IocContainer();

	private final Map<Class<?>, Instance> bindings = new HashMap<Class<?>, Instance>();
	private final Map<String, Object> shared = new HashMap<String, Object>();

	public static IocContainer getShare() {
		return share;
	}

	/** Binds clazz to itself; {@link Instance#to(Class)} adds the types it stands for. */
	public synchronized Instance bind(Class<?> clazz) {
		Instance instance = new Instance(this, clazz);
		bindings.put(clazz, instance);
		return instance;
	}

	synchronized void register(Class<?> type, Instance instance) {
		bindings.put(type, instance);
	}

	public <T> T get(Class<T> type) {
		return get(type, null);
	}

	/**
	 * The object for type (under name, when one is given), or null for an unbound interface or
	 * abstract class.
	 */
	public <T> T get(Class<T> type, String name) {
		Instance instance;
		synchronized (this) {
			instance = bindings.get(type);
		}
		if (instance != null) {
			return type.cast(instance.get());
		}
		if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
			return null;
		}
		String key = name == null || name.length() == 0 ? type.getName() : name;
		synchronized (this) {
			Object object = shared.get(key);
			if (!type.isInstance(object)) {
				object = make(type);
				shared.put(key, object);
			}
			return type.cast(object);
		}
	}

	/**
	 * Makes an object of clazz with its no-argument constructor. A class that keeps its one
	 * object behind a private constructor and a static no-argument accessor (getIns() and the
	 * like) hands out that object instead, so no second copy is made.
	 */
	static Object make(Class<?> clazz) {
		try {
			Constructor<?> constructor = null;
			try {
				constructor = clazz.getDeclaredConstructor();
			} catch (NoSuchMethodException e) {
				// no such constructor: look for the accessor below
			}
			if (constructor != null && !Modifier.isPrivate(constructor.getModifiers())) {
				constructor.setAccessible(true);
				return constructor.newInstance();
			}
			for (Method m : clazz.getDeclaredMethods()) {
				if (Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 0
						&& m.getReturnType() == clazz) {
					m.setAccessible(true);
					return m.invoke(null);
				}
			}
			throw new IllegalStateException("cannot make an instance of " + clazz.getName());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot make an instance of " + clazz.getName(), e);
		}
	}
}

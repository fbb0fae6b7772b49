// Stand-in for the dhroid library's IoC binding (net.duohuo.dhroid.ioc.Instance), written from its callers.
package net.duohuo.dhroid.ioc;

/**
 * One binding of the {@link IocContainer}: the class that is made, the types it answers for and
 * whether one object is shared (singleton) or a new one is made for every request (prototype).
 */
public final class Instance {
	public enum InstanceScope {
		SCOPE_SINGLETON, SCOPE_PROTOTYPE
	}

	private final IocContainer container;
	private final Class<?> clazz;
	private InstanceScope scope = InstanceScope.SCOPE_SINGLETON;
	private Object object;

	Instance(IocContainer container, Class<?> clazz) {
		this.container = container;
		this.clazz = clazz;
	}

	/** The bound class also answers requests for type. */
	public Instance to(Class<?> type) {
		container.register(type, this);
		return this;
	}

	public Instance scope(InstanceScope scope) {
		this.scope = scope;
		return this;
	}

	synchronized Object get() {
		if (scope == InstanceScope.SCOPE_PROTOTYPE) {
			return IocContainer.make(clazz);
		}
		if (object == null) {
			object = IocContainer.make(clazz);
		}
		return object;
	}
}

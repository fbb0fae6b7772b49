// Stand-in for the dhroid library's field injector (net.duohuo.dhroid.ioc.InjectUtil), written from its callers.
package net.duohuo.dhroid.ioc;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fills the annotated fields of an object, its own and its superclasses' (up to the framework
 * classes). {@link InjectView} fields get the view of that id, looked up in the activity, dialog or
 * view itself, or in the view a fragment returns from getView(); their click method is wired. A
 * view that is not there leaves its field as it was. {@link Inject} fields get their object from
 * {@link IocContainer#getShare()}.
 */
public final class InjectUtil {
	private static final String TAG = "InjectUtil";

	private InjectUtil() {
	}

	public static void inject(Object target) {
		View root = null;
		boolean rootLooked = false;
		for (Class<?> c = target.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				InjectView injectView = field.getAnnotation(InjectView.class);
				if (injectView != null) {
					if (!rootLooked) {
						root = rootOf(target);
						rootLooked = true;
					}
					View v = findView(target, root, injectView.id());
					if (v != null) {
						set(target, field, v);
						if (injectView.click().length() > 0) {
							wireClick(target, v, injectView.click());
						}
					}
				}
				Inject inject = field.getAnnotation(Inject.class);
				if (inject != null) {
					set(target, field, IocContainer.getShare().get(field.getType(), inject.name()));
				}
			}
		}
	}

	private static boolean isFramework(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.");
	}

	/** The view to search for a target that is neither an activity, a dialog nor a view. */
	private static View rootOf(Object target) {
		if (target instanceof Activity || target instanceof Dialog || target instanceof View) {
			return null;
		}
		try {
			Method getView = target.getClass().getMethod("getView");
			getView.setAccessible(true);
			Object v = getView.invoke(target);
			return v instanceof View ? (View) v : null;
		} catch (NoSuchMethodException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static View findView(Object target, View root, int id) {
		if (target instanceof Activity) {
			return ((Activity) target).findViewById(id);
		}
		if (target instanceof Dialog) {
			return ((Dialog) target).findViewById(id);
		}
		if (target instanceof View) {
			return ((View) target).findViewById(id);
		}
		return root == null ? null : root.findViewById(id);
	}

	private static void set(Object target, Field field, Object value) {
		try {
			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void wireClick(final Object target, View v, String name) {
		final Method method = findMethod(target.getClass(), name);
		if (method == null) {
			Log.e(TAG, target.getClass().getName() + " has no method " + name + "(View)");
			return;
		}
		method.setAccessible(true);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					method.invoke(target, view);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					}
					if (cause instanceof Error) {
						throw (Error) cause;
					}
					throw new IllegalStateException(cause);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private static Method findMethod(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, View.class);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return null;
	}
}

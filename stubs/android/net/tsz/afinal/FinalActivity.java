// Stand-in for afinal's FinalActivity: view injection. Each @ViewInject field of the target (its class
// and superclasses) gets the view with that id; with click, the view's click calls the target's public
// method of that name taking a View. As an Activity it injects itself when its content view is set.
package net.tsz.afinal;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

public class FinalActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initInjectedView(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initInjectedView(this);
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		super.setContentView(view, params);
		initInjectedView(this);
	}

	public static void initInjectedView(Activity activity) {
		initInjectedView(activity, activity.getWindow().getDecorView());
	}

	public static void initInjectedView(final Object injectedSource, View sourceView) {
		for (Class<?> c = injectedSource.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if (vi == null) {
					continue;
				}
				View v = sourceView.findViewById(vi.id());
				f.setAccessible(true);
				try {
					f.set(injectedSource, v);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				final String click = vi.click();
				if (v != null && click.length() > 0) {
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							invoke(injectedSource, click, view);
						}
					});
				}
			}
		}
	}

	private static void invoke(Object target, String name, View view) {
		try {
			Method m = target.getClass().getMethod(name, View.class);
			m.invoke(target, view);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new RuntimeException(t);
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}

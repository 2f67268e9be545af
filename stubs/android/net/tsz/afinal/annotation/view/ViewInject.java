// Stand-in for afinal's ViewInject annotation: marks a field that FinalActivity.initInjectedView fills
// with the view of this id; with click, the view's click calls the target's public method click(View).
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	int id();

	String click() default "";
}

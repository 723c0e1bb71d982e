package com.privotec.mobile.core.logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * annotation used to define a set of messages
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Messages {

    /**
     * @return the bundle name, or the empty string if none is given
     */
    String bundleName() default "";

    /**
     * A scope can be used for grouping messages.
     *
     * @return the scope, or the empty string if none is given
     */
    String scope() default "";
}

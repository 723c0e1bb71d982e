package com.privotec.mobile.core.logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so messages can be read by reflection from annotated fields. The code must be
 * given, while id and scope default to the empty string.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Message {

    /**
     * @return the message text, which may contain placeholders for parameters
     */
    String message();

    /**
     * message code
     *
     * @return the message code
     */
    String code();

    /**
     * @return the message id, or the empty string if none is given
     */
    String id() default "";

    /**
     * Specifies a scope which can be used for grouping messages.
     *
     * @return the message scope, or the empty string if none is given
     */
    String scope() default "";

    /**
     * Whether the message code should be rendered or not.
     *
     * @return {@code false} by default; if {@code true}, the message code will not be rendered.
     */
    boolean suppressMessageCode() default false;

    /**
     * @return the logLevel for this message
     */
    Severity severity() default Severity.ERROR;

}

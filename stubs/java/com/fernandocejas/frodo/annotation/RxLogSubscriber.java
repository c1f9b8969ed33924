/*
 * Stand-in for frodo's @RxLogSubscriber, which no registry serves: a marker that asks for
 * logging of a subscriber's events and changes nothing else.
 */
package com.fernandocejas.frodo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface RxLogSubscriber {
}

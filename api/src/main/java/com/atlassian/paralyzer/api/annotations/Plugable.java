/*
 * Marker annotation for types that is kept only in source: with SOURCE retention it is not in
 * class files, so reflection never sees it.
 */
package com.atlassian.paralyzer.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
@Inherited
public @interface Plugable {
}

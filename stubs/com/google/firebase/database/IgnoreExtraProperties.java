/*
 * Stand-in for the Firebase Realtime Database (stubs/): marks a class whose reads ignore children
 * that have no matching field, which is how DataSnapshot.getValue(Class) always reads.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}

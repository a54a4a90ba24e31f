/*
 * Replacement for ActiveAndroid's @Column: a Model field stored in a column of its own name.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    enum ConflictAction {
        ABORT, REPLACE
    }

    enum ForeignKeyAction {
        NO_ACTION, CASCADE
    }

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}

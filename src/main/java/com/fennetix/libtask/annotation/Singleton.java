/*
 * Marker annotation with no members; without @Retention it keeps the default class retention.
 */
package com.fennetix.libtask.annotation;

public @interface Singleton {
}

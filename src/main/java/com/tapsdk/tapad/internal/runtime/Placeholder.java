/*
 * Empty final class with no fields or methods.
 */
package com.tapsdk.tapad.internal.runtime;

public final class Placeholder {
}

/*
 * Declares an empty final class with no members and only the implicit constructor.
 */
package com.apptimize;

final class ExcludedType {
}

/*
 * Declares a package-private final class with no members.
 */
package com.nortetec.elist;

final class EmptyHolder{}

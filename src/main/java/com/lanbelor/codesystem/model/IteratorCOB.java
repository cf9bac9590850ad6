/*
 * An iterator over code objects that can also be used in a for-each loop.
 */
package com.lanbelor.codesystem.model;

import java.util.Iterator;

public interface IteratorCOB<T> extends Iterator<T>, Iterable<T>
{
}

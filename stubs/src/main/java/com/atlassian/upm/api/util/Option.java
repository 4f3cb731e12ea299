// Stand-in for the maker's own com.atlassian.upm.api.util.Option, which no registry serves:
// an optional value that iterates over zero or one item and compares by value.
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

public final class Option<T> implements Iterable<T>
{
    private static final Option<Object> NONE = new Option<Object>(null);
    private final T value;

    private Option(T value)
    {
        this.value = value;
    }

    public static <T> Option<T> some(T value)
    {
        return new Option<T>(Objects.requireNonNull(value));
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none()
    {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> none(Class<T> type)
    {
        return none();
    }

    public static <T> Option<T> option(T value)
    {
        return value == null ? Option.<T>none() : some(value);
    }

    public boolean isDefined()
    {
        return value != null;
    }

    public T get()
    {
        if (value == null)
        {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public T getOrElse(T other)
    {
        return value == null ? other : value;
    }

    public Iterator<T> iterator()
    {
        return value == null ? Collections.<T>emptyIterator() : Collections.singleton(value).iterator();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Option && Objects.equals(value, ((Option<?>) o).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(value);
    }

    @Override
    public String toString()
    {
        return value == null ? "none()" : "some(" + value + ")";
    }
}

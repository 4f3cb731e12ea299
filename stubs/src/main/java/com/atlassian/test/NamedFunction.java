// Stand-in for the maker's own test helper com.atlassian.test.NamedFunction, which no registry serves:
// a named function that turns a matcher on its result into a matcher on its input.
package com.atlassian.test;

import com.google.common.base.Function;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

import static org.hamcrest.Matchers.equalTo;

public final class NamedFunction<T, R>
{
    private final String name;
    private final Function<T, R> function;

    private NamedFunction(String name, Function<T, R> function)
    {
        this.name = name;
        this.function = function;
    }

    public static <T, R> NamedFunction<T, R> namedFunction(String name, Function<T, R> function)
    {
        return new NamedFunction<T, R>(name, function);
    }

    public Matcher<T> is(R expected)
    {
        return is(equalTo(expected));
    }

    public Matcher<T> is(final Matcher<? super R> matcher)
    {
        return new TypeSafeDiagnosingMatcher<T>()
        {
            @Override
            protected boolean matchesSafely(T item, Description mismatch)
            {
                R value = function.apply(item);
                if (matcher.matches(value))
                {
                    return true;
                }
                mismatch.appendText(name + " ");
                matcher.describeMismatch(value, mismatch);
                return false;
            }

            public void describeTo(Description description)
            {
                description.appendText(name + " ").appendDescriptionOf(matcher);
            }
        };
    }
}

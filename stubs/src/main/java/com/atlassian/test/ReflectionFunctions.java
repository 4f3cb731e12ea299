// Stand-in for the maker's own test helper com.atlassian.test.ReflectionFunctions, which no registry
// serves: named functions that call a no-argument getter by name.
package com.atlassian.test;

import com.google.common.base.Function;

import static com.atlassian.test.NamedFunction.namedFunction;

public final class ReflectionFunctions
{
    private ReflectionFunctions()
    {
    }

    public static <T, R> NamedFunction<T, R> accessor(final Class<T> type, Class<R> resultType, final String methodName)
    {
        return namedFunction(methodName, new Function<T, R>()
        {
            @SuppressWarnings("unchecked")
            public R apply(T input)
            {
                try
                {
                    return (R) type.getMethod(methodName).invoke(input);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T, R> NamedFunction<T, Iterable<R>> iterableAccessor(Class<T> type, Class<R> itemType, String methodName)
    {
        return (NamedFunction) accessor(type, Iterable.class, methodName);
    }
}

/*
 * Static helpers shared by the agent: an average over nullable readings, a collection that
 * discards everything, a one-entry immutable map and a thread factory that numbers threads by pool
 * name.
 */
package net.ixrelia.saymon.agent.util;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public class AgentUtils {

    private AgentUtils() {
    }

    /**
     * @param <T>      element type
     * @param iterable collection
     * @param reader   reads doubles from element
     * @return average
     */
    public static <T> double doubleAverage(Iterable<T> iterable, Function<T, Double> reader) {
        // Elements whose reader returns null are left out of both sum and count, e.g. 2.0, null,
        // 4.0 gives 6.0 / 2 = 3.0.
        int count = 0;
        double sum = 0.;
        for (T elem : iterable) {
            Double val = reader.apply(elem);
            if (val != null) {
                sum += val;
                count++;
            }
        }
        // With no non-null readings count is 0 and the double division yields NaN rather than
        // throwing.
        return sum / count;
    }

    /**
     * Reports itself as always empty and accepts nothing: add and addAll return false without
     * storing, removals and clear do nothing, and iteration yields no elements.
     */
    public static <T> Collection<T> blackHoleCollection() {
        return new Collection<T>() {
            @Override
            public int size() {
                return 0;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public boolean contains(Object o) {
                return false;
            }

            @NotNull
            @Override
            public Iterator<T> iterator() {
                return Collections.<T>emptyList().iterator();
            }

            @NotNull
            @Override
            public Object[] toArray() {
                // ArrayUtils.toArray with no arguments gives an empty Object array; the assert
                // checks the non-null promise when assertions are enabled.
                Object[] ret = ArrayUtils.toArray();
                assert ret != null;
                return ret;
            }

            @NotNull
            @Override
            @SuppressWarnings("MismatchedQueryAndUpdateOfArray")
            public <T1> T1[] toArray(@NotNull T1[] a) {
                // Per the Collection contract, the slot after the last element is set to null when
                // the array has room; with zero elements that is index 0.
                if (a.length > 0) {
                    a[0] = null;
                }
                return a;
            }

            @Override
            public boolean add(T t) {
                return false;
            }

            @Override
            public boolean remove(Object o) {
                return false;
            }

            @Override
            public boolean containsAll(@NotNull Collection<?> c) {
                return false;
            }

            @Override
            public boolean addAll(@NotNull Collection<? extends T> c) {
                return false;
            }

            @Override
            public boolean removeAll(@NotNull Collection<?> c) {
                return false;
            }

            @Override
            public boolean retainAll(@NotNull Collection<?> c) {
                return false;
            }

            @Override
            public void clear() {

            }
        };
    }

    public static <K, V> Map<K, V> map(K key, V val) {
        // ImmutableMap rejects a null key or value with a NullPointerException.
        return ImmutableMap.<K, V>builder().put(key, val).build();
    }

    public static ThreadFactory poolNameThreadFactory(final String poolName) {
        return new ThreadFactory() {
            // Each factory has its own counter starting at 1, and AtomicInteger keeps numbers
            // distinct under concurrent creation, giving e.g. poller-1, poller-2.
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(@NotNull Runnable r) {
                return new Thread(r, poolName + '-' + threadCounter.getAndIncrement());
            }
        };
    }


}

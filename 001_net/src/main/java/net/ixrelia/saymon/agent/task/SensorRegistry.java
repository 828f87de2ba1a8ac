/*
 * Indexes every injected SensorFactory by the task type it reports, and resolves task types to
 * factories, failing on a null or unknown type.
 */
package net.ixrelia.saymon.agent.task;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.ixrelia.saymon.agent.sensor.SensorFactory;

import org.springframework.stereotype.Component;

@Component
public class SensorRegistry implements SensorFactoryResolver {

    private final Map<SensorTaskType, SensorFactory<?>> factories;

    public SensorRegistry(Collection<SensorFactory<?>> sensorFactories) {
        // toImmutableMap throws IllegalArgumentException when two factories report the same task
        // type, so a duplicate stops construction.
        this.factories = sensorFactories.stream().collect(ImmutableMap.toImmutableMap(SensorFactory::getTaskType, Function.identity()));
    }

    @Override
    public SensorFactory<?> from(SensorTaskType taskType) {
        // A null type throws NullPointerException, and a type with no factory throws
        // IllegalArgumentException naming that type.
        var factory = factories.get(Objects.requireNonNull(taskType, "taskType could not be null"));
        Preconditions.checkArgument(factory != null, "No sensor factory implemented for task type %s.", taskType);
        return factory;
    }
}

/*
 * A Spring component that, once at construction, collects every SensorFactory bean and injects the
 * shared operating system and Sigar helpers into each. It then indexes them by the task type each
 * reports, and lookups read that fixed map.
 */
package net.ixrelia.saymon.agent.task;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sigar.SigarGuard;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.Validate;
import org.hyperic.sigar.SigarProxy;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SensorFactoryResolverImpl implements SensorFactoryResolver {

    private final Map<AgentTaskType, SensorFactory> factoryClassMap;

    @SuppressWarnings({"unchecked"})
    @Autowired
    public SensorFactoryResolverImpl(ApplicationContext appContext, OperatingSystem operatingSystem,
                                     SigarProxy sigarProxy, SigarGuard sigarGuard) {
        final Collection<SensorFactory> factories = appContext.getBeansOfType(SensorFactory.class).values();

        // Dependencies are set before indexing, so every factory reachable through from is already
        // wired.
        for (SensorFactory<?> factory : factories) {
            factory.setOperatingSystem(operatingSystem);
            factory.setSigarProxy(sigarProxy);
            factory.setSigarGuard(sigarGuard);
        }

        // uniqueIndex throws IllegalArgumentException if two factories report the same task type,
        // which stops construction. The resulting map cannot be changed.
        this.factoryClassMap = Maps.uniqueIndex(factories, new Function<SensorFactory, AgentTaskType>() {
            @Override
            public AgentTaskType apply(SensorFactory input) {
                return input.getTaskType();
            }
        });
    }

    /**
     * A null type throws NullPointerException from Validate. A type with no factory in the map
     * throws IllegalArgumentException wrapping NotImplementedException.
     */
    @Override
    public SensorFactory<?> from(@NotNull AgentTaskType taskType) {
        final SensorFactory<?> ret = factoryClassMap.get(Validate.notNull(taskType));

        if (ret == null) {
            throw new IllegalArgumentException(new NotImplementedException("No SensorFactory implemented for task type: " + taskType));
        }

        return ret;
    }
}

/*
 * Maps remote-call names to reflective method handlers and runs them on request. After
 * construction, init registers this registry and every injected RemoteService by scanning public
 * methods for @RemoteCall. execute converts the raw request to the method's single parameter type
 * with JsonUtils and invokes the method. The method's own exception is rethrown in place of the
 * reflection wrapper. The registry also exposes App.services and App.serviceInfo, which list
 * registered names and their JSON schemas but hide names starting with "X.". registerInstance is
 * synchronized; execute reads the map without locking.
 */
package net.ixrelia.saymon.agent.api;

import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.google.common.base.Preconditions;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import net.ixrelia.saymon.agent.util.JsonUtils;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
@Slf4j
public class ServiceRegistryImpl implements ServiceRegistry {
    /**
     * Names with this prefix stay out of services and serviceInfo but can still be executed.
     */
    private static final String HIDDEN_PREFIX = "X.";
    private final List<RemoteService> remoteServices;
    private final Map<String, MethodHandler> handlers = new HashMap<>();

    @PostConstruct
    void init(){
        // The registry registers itself first, so its App.* calls claim their names; a
        // RemoteService reusing either name then fails the duplicate check.
        registerInstance(this);
        remoteServices.forEach(this::registerInstance);
    }

    @Override
    public synchronized void registerInstance(Object instance) {
        Preconditions.checkArgument(instance != null, "Instance cannot be null");
        final Class<?> clazz = instance.getClass();

        // getMethods returns only public methods, inherited ones included, so an annotation on a
        // non-public method is ignored. If one check below throws, methods registered earlier in
        // this loop stay in the map.
        for (var method : clazz.getMethods()) {
            var annotation = method.getAnnotation(RemoteCall.class);
            if(annotation != null) {
                String name = annotation.value();

                Preconditions.checkState(!handlers.containsKey(name), "Service already registered name=%s", name);

                // A leading dot is accepted only for the registry's own methods. Any other name
                // must be exactly two word segments: "App.services" passes, while "App" and
                // "a.b.c" fail.
                if(name.startsWith(".")){
                    Preconditions.checkArgument(
                            instance == this,
                            "Invalid service name");
                }else {
                    Preconditions.checkArgument(
                            name.matches("^[a-zA-Z0-9_]+[.][a-zA-Z0-9_]+$"),
                            "Invalid service name");
                }

                Preconditions.checkState(method.getParameterCount() <= 1,
                        "RemoteCall method '%s' must have 0 or 1 parameter, but has %s",
                        name, method.getParameterCount());

                Preconditions.checkState(!handlers.containsKey(name), "Method %s is already registered", name);

                // A null requestType marks a method with no parameter; execute and
                // mapHandlerToServiceInfo branch on it.
                Class<?> requestType = method.getParameterCount() == 1 ? method.getParameterTypes()[0] : null;
                Class<?> responseType = method.getReturnType();
                handlers.put(name, new MethodHandler(name, instance, method, requestType, responseType));

                log.info("Registered remote call: " + name  + " <- " + handlers.get(name).method());
            }
        }
    }

    @RemoteCall("App.services")
    public Collection<String> services(){
        // Collecting into a TreeSet returns the visible names sorted.
        return handlers.keySet().stream()
                .filter(e -> !e.startsWith(HIDDEN_PREFIX))
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @RemoteCall("App.serviceInfo")
    public ServiceInfo serviceInfo(String serviceName){
        // An unknown name and a hidden name both end in the same NoSuchElementException.
        return Optional.ofNullable(handlers.get(serviceName))
                .filter(e -> !e.name().startsWith(HIDDEN_PREFIX))
                .map(this::mapHandlerToServiceInfo)
                .orElseThrow(() -> new NoSuchElementException("Service not registered service=" + serviceName));
    }

    private ServiceInfo mapHandlerToServiceInfo(MethodHandler methodHandler){
        JsonSchema request = null;
        if(methodHandler.requestType() != null){
            request = JsonUtils.jsonSchema(methodHandler.requestType());
        }

        JsonSchema reply = JsonUtils.jsonSchema(methodHandler.responseType());

        return new ServiceInfo(methodHandler.name(), request, reply);
    }

    @Override
    @SneakyThrows
    public Object execute(String service, Object rawRequest) {
        // An unknown name is rejected with IllegalArgumentException before any lookup or
        // conversion.
        Preconditions.checkArgument(
                handlers.containsKey(service),
                "Remote call '%s' IS NOT registered.", service);

        MethodHandler mh = handlers.get(service);
        try {
            if(mh.requestType != null){
                var typedRequest = JsonUtils.from(rawRequest, mh.requestType());
                return mh.method().invoke(mh.instance, typedRequest);
            }else {
                // For a method with no parameter, rawRequest is ignored.
                return mh.method().invoke(mh.instance);
            }
        }catch (Exception e){
            // unwrap exceptions thrown by the invoked service method
            if(e instanceof InvocationTargetException){
                // @SneakyThrows lets the checked cause be rethrown without declaring it, so
                // callers see the exception the service method threw. Conversion and access
                // exceptions pass through unchanged.
                throw e.getCause();
            }else {
                throw e;
            }
        }
    }

    /**
     * Holds everything execute needs: the target instance, the method, and its parameter and
     * return types for conversion and schemas.
     */
    private record MethodHandler (String name, Object instance, Method method, Class<?> requestType, Class<?> responseType){}
}

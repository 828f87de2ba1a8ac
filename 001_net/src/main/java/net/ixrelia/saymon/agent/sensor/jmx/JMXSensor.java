/*
 * Connects to a remote JMX server over RMI and reads every readable attribute of the MBeans
 * matching the request's name or pattern. The result is a map. Composite and key/value tabular
 * values are flattened into nested maps. One matching MBean gives its attributes directly; several
 * are keyed by canonical name. Each call opens and closes its own connection.
 */
package net.ixrelia.saymon.agent.sensor.jmx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.util.AgentUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMXSensor implements Sensor {

    private static final Logger logger = LoggerFactory.getLogger(JMXSensor.class);

    private final JMXRequest payload;

    public JMXSensor(JMXRequest payload) {
        this.payload = payload;
    }

    @Override
    public Map<String, Object> getReadings() throws SensorException {
        // Credentials go into the environment only when both login and password are non-null.
        // Otherwise an empty environment connects without authentication.
        Map<String, String[]> environment = Collections.emptyMap();
        if (payload.getLogin() != null && payload.getPassword() != null) {
            environment = AgentUtils.map(
                    "jmx.remote.credentials",
                    new String[]{payload.getLogin(), payload.getPassword()}
            );
        }
        // This runs before the try block, so a target without a colon throws
        // IllegalArgumentException unwrapped rather than as SensorException.
        String url = extractConnectorAddress(payload.getTarget());
        logger.debug("Connecting to JMX server, URL={}.", url);
        // Try-with-resources closes the connector on every path, including when an exception is
        // wrapped below.
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url), environment)) {
            logger.debug("Successfully connected to JMX server, URL={}.", url);

            MBeanServerConnection connection = connector.getMBeanServerConnection();
            // The name may be an ObjectName pattern. The null query keeps every matching MBean,
            // and no match gives an empty result map.
            Set<ObjectName> mBeans = connection.queryNames(new ObjectName(payload.getMBeanName()), null);
            Map<String, Object> mBeanCollection = new HashMap<>();

            for (ObjectName mBean : mBeans) {
                MBeanInfo mbeanInfo = connection.getMBeanInfo(mBean);
                MBeanAttributeInfo[] attrsInfo = mbeanInfo.getAttributes();
                String mBeanCanonicalName = mBean.getCanonicalName();
                logger.debug("Processing MBean {}.", mBeanCanonicalName);
                Map<String, Object> attributes = new HashMap<>(attrsInfo.length);
                for (MBeanAttributeInfo attr : attrsInfo) {
                    if (!attr.isReadable()) {
                        continue;
                    }
                    Object attrValue;
                    try {
                        attrValue = connection.getAttribute(mBean, attr.getName());
                    } catch (RuntimeMBeanException | MBeanException ex) {
                        logger.debug("Failed to retrieve attribute information for attribute {}.", attr, ex);
                        continue;
                    }
                    Map<String, Object> complexCollection = new HashMap<>();
                    // A CompositeData value becomes a map from each item name in its type to that
                    // item's value.
                    if (attrValue instanceof CompositeData compositeData) {
                        for (String key : compositeData.getCompositeType().keySet()) {
                            complexCollection.put(key, compositeData.get(key));
                        }
                        attributes.put(attr.getName(), complexCollection);
                    } else if (attrValue instanceof TabularData tabularData) {
                        // Only rows with exactly the two columns "key" and "value" become entries,
                        // keyed by the key's string form. For example, a row {key="a", value=1}
                        // gives a→1. Rows of any other shape are logged and skipped, so their
                        // attribute can end up as an empty map.
                        for (Object entry : tabularData.values()) {
                            CompositeData row = (CompositeData) entry;
                            if (row.containsKey("key") && row.containsKey("value") &&
                                    row.getCompositeType().keySet().size() == 2) {
                                complexCollection.put(row.get("key").toString(), row.get("value"));
                            } else {
                                logger.debug("Illegal TabularData value of attribute {}.", attr);
                            }
                        }
                        attributes.put(attr.getName(), complexCollection);
                    } else {
                        attributes.put(attr.getName(), attrValue);
                    }
                }
                // With one match the result is the bare attribute map. For example,
                // {HeapMemoryUsage={...}} rather than {"java.lang:type=Memory"={...}}.
                if (mBeans.size() == 1) {
                    mBeanCollection = attributes;
                    break;
                } else {
                    mBeanCollection.put(mBeanCanonicalName, attributes);
                }
            }

            return mBeanCollection;
        } catch (Exception ex) {
            throw new SensorException(ex);
        }
    }

    private static String extractConnectorAddress(String target) {
        if (!target.contains(":")) {
            throw new IllegalArgumentException(
                    String.format("Malformed JMX target %s. Target should be in 'host:port' format.", target)
            );
        }
        return "service:jmx:rmi:///jndi/rmi://" + target + "/jmxrmi";
    }
}

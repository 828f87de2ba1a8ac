/*
 * Reads all attributes of the MBeans that match a name pattern on a JMX server and returns them as
 * nested maps. getReadings first resolves the target through extractConnectorAddress, which either
 * builds an RMI URL for a host:port target or attaches to a local JVM to read its connector
 * address. It then connects with optional credentials, queries the names and walks each MBean's
 * attributes, turning CompositeData and TabularData into maps. The connector is closed quietly on
 * every path, and any failure reaches the caller as a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.jmx;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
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
import net.ixrelia.saymon.agent.task.JmxPayload;
import net.ixrelia.saymon.agent.util.AgentUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxSensor implements Sensor
{
    private static final String CONNECTOR_ADDRESS_SYSTEM_PROPERTY = "com.sun.management.jmxremote.localConnectorAddress";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final JmxPayload payload;

    JmxSensor(JmxPayload payload)
    {
        this.payload = payload;
    }

    @Override
    public Map<String, Object> getReadings() throws SensorException
    {
        Map<String, String[]> environment = Collections.emptyMap();
        // Credentials are sent only when both login and password are set; otherwise the
        // environment is empty and the connection is made without them.
        if (payload.getLogin() != null && payload.getPassword() != null)
        {
            environment = AgentUtils.map(JMXConnector.CREDENTIALS, new String[]{payload.getLogin(), payload.getPassword()});
        }

        JMXConnector connector = null;

        try
        {
            final String url = extractConnectorAddress(payload.getTarget());

            logger.info("Connecting to JMX server, URL={}", url);

            connector = JMXConnectorFactory.connect(new JMXServiceURL(url), environment);

            logger.info("Successfully connected to JMX server, URL={}", url);

            MBeanServerConnection connection = connector.getMBeanServerConnection();

            // The name may be a pattern such as java.lang:type=MemoryPool,*; the null query adds
            // no further filter, and no match gives an empty result map.
            Set<ObjectName> mBeans = connection.queryNames(new ObjectName(payload.getMBeanName()), null);
            Map<String, Object> mBeanCollection = new HashMap<>();

            for (ObjectName mBean : mBeans)
            {
                final MBeanInfo mbeanInfo = connection.getMBeanInfo(mBean);
                final MBeanAttributeInfo[] attrsInfo = mbeanInfo.getAttributes();
                final String mBeanCanonicalName = mBean.getCanonicalName();

                logger.debug("Processing MBean {}...", mBeanCanonicalName);

                Map<String, Object> attributes = new HashMap<>(attrsInfo.length);
                for(MBeanAttributeInfo attr : attrsInfo)
                {
                    // catch RuntimeMBeanExceptions such as:
                    // javax.management.RuntimeMBeanException: java.lang.UnsupportedOperationException: Attribute getter is unsupported
                    // it is not an agent error, just attributes that can be skipped

                    Object attrValue;
                    try
                    {
                        attrValue = connection.getAttribute(mBean, attr.getName());
                    }
                    catch (RuntimeMBeanException ex)
                    {
                        logger.warn("Failed to retrieve attribute information for attribute '" + attr.getName() + "': {}", ExceptionUtils.getRootCauseMessage(ex));
                        continue;
                    }

                    // A new map per attribute; it is filled only for CompositeData and TabularData
                    // values.
                    Map<String, Object> complexCollection = new HashMap<>();

                    // special treatment is required for list unwinding for CompositeData and TabularData

                    if (attrValue instanceof CompositeData)
                    {
                        final CompositeData compositeData = CompositeData.class.cast(attrValue);
                        // Each item name of the composite type becomes a key, e.g. HeapMemoryUsage
                        // yields a map with committed, init, max and used.
                        for (String key : compositeData.getCompositeType().keySet())
                        {
                            complexCollection.put(key, compositeData.get(key));
                        }

                        attributes.put(attr.getName(), complexCollection);
                    }
                    else if (attrValue instanceof TabularData)
                    {
                        final TabularData tabularData = TabularData.class.cast(attrValue);
                        for (Object entry : tabularData.values())
                        {
                            final CompositeData compositeData = CompositeData.class.cast(entry);

                            // Only rows with exactly the two items key and value are kept, e.g. a
                            // row {key="a", value=1} becomes "a" -> 1; other rows are skipped with
                            // a warning and the rest still stored.
                            if (compositeData.containsKey("key")
                                    && compositeData.containsKey("value")
                                    && compositeData.getCompositeType().keySet().size() == 2)
                            {
                                // The key is stored as its string form, so two keys with equal
                                // strings collide and the later row wins.
                                complexCollection.put(compositeData.get("key").toString(), compositeData.get("value"));
                            }
                            else
                            {
                                logger.warn("Illegal TabularData value of attribute '" + attr.getName() + '\'');
                            }
                        }

                        attributes.put(attr.getName(), complexCollection);
                    }
                    else
                    {
                        attributes.put(attr.getName(), attrValue);
                    }
                }

                // With one match the attribute map itself is the result, e.g. {Count=3}; with
                // several, each map is nested under its canonical MBean name, so the shape depends
                // on the match count.
                if (mBeans.size() == 1)
                {
                    // if specific ObjectName returns only one MBean then use it
                    // without MBean namespace
                    mBeanCollection = attributes;
                }
                else
                {
                    mBeanCollection.put(mBeanCanonicalName, attributes);
                }
            }

            return mBeanCollection;
        }
        catch (Exception e)
        {
            throw new SensorException(e);
        }
        finally
        {
            // connector is still null if resolving or connecting failed; closeQuietly skips null
            // and ignores errors on close.
            IOUtils.closeQuietly(connector);
        }
    }

    private String extractConnectorAddress(String target) throws SensorException
    {
        if (target.contains(":"))
        {
            return "service:jmx:rmi:///jndi/rmi://" + payload.getTarget() + "/jmxrmi";
        }
        else
        {
            try
            {
                VirtualMachine vm = VirtualMachine.attach(target);
                try
                {
                    String javaHome = vm.getSystemProperties().getProperty("java.home");
                    String agent = javaHome + File.separator + "lib" + File.separator + "management-agent.jar";

                    // The management agent jar under the target JVM's own java.home is loaded only
                    // when that JVM has not yet published a local connector address.
                    if (vm.getAgentProperties().getProperty(CONNECTOR_ADDRESS_SYSTEM_PROPERTY) == null)
                    {
                        vm.loadAgent(agent);
                    }

                    // The address is read again after loading, and detach in the finally block
                    // runs whether or not this succeeds.
                    return vm.getAgentProperties().getProperty(CONNECTOR_ADDRESS_SYSTEM_PROPERTY);
                }
                finally
                {
                    vm.detach();
                }
            }
            catch (Exception e)
            {
                throw new SensorException(e);
            }
        }
    }
}

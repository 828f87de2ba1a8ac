/*
 * Spring component that maps DATABASE_QUERY tasks to a DatabaseQuerySensor; the URL and query come
 * from the payload and the login timeout from a shared constant.
 */
package net.ixrelia.saymon.agent.sensor.database;

import com.google.common.base.Optional;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.sensor.BaseSensorFactory;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.AgentTaskType;
import net.ixrelia.saymon.agent.task.DatabaseQueryPayload;

import org.springframework.stereotype.Component;

@Component
public class DatabaseQuerySensorFactory extends BaseSensorFactory<DatabaseQueryPayload> {

    @Override
    public Sensor createSensor(DatabaseQueryPayload payload) {
        return new DatabaseQuerySensor(payload.getDatabaseServerUrl(), Constants.Sensor.DATABASE_QUERY_LOGIN_TIMEOUT, payload.getDatabaseQuery());
    }

    @Override
    public AgentTaskType getTaskType() {
        return AgentTaskType.DATABASE_QUERY;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        // No metadata is declared here, while the file system and FTP factories derive theirs from
        // their reading classes.
        return Optional.absent();
    }

}

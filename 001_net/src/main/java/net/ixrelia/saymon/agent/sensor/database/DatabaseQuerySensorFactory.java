/*
 * Spring component that answers the databaseQuery task type by creating a new DatabaseQuerySensor
 * for each request payload.
 */
package net.ixrelia.saymon.agent.sensor.database;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.springframework.stereotype.Component;

@Component
public class DatabaseQuerySensorFactory implements SensorFactory<DatabaseQueryRequest>
{

   @Override
   public Sensor createSensor(DatabaseQueryRequest payload) {
      return new DatabaseQuerySensor(payload);
   }

   @Override
   public SensorTaskType getTaskType() {
      return SensorTaskType.databaseQuery;
   }
}

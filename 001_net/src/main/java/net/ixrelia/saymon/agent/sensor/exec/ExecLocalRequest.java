/*
 * Describes a request to run a local executable or an inline script, with its interpreter,
 * timeout, argument list, environment and optional working directory. One constructor builds it
 * from the sensor DTO and fills in defaults. Another copies an existing request and lays extra
 * environment variables over its own. The accessor overrides carry the same constraint annotations
 * as the components.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.constraint.CheckWith;
import net.sf.oval.constraint.NotNull;

import org.jetbrains.annotations.Nullable;

public record ExecLocalRequest(
        @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false)
        String executableName,

        @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false)
        String script,
        String scriptInterpreter,
        @Positive
        long timeout,

        @NotNull
        List<String> arguments,

        Map<String, String> env,

        @Nullable
        String workDir) implements ExecRequest, WorkDirAware {

   /**
    * Keeps every component of the source request except env, which becomes the source env merged
    * with the given map.
    */
   public ExecLocalRequest(ExecLocalRequest that, Map<String, String> env) {
      this (that.executableName, that.script, that.scriptInterpreter, that.timeout,
              that.arguments, concatEnv(that.env, env), that.workDir);
   }

   /**
    * Later puts win, so base PATH=/a with override PATH=/b gives PATH=/b. The result is
    * unmodifiable, and both maps must be non-null because putAll on null throws
    * NullPointerException.
    */
   private static Map<String, String> concatEnv(Map<String, String> baseEnv, Map<String, String> overrideEnv) {
      var env = new HashMap<String, String>();
      env.putAll(baseEnv);
      env.putAll(overrideEnv);
      return Collections.unmodifiableMap(env);
   }

   @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false)
   @Override
   public String executableName() {
      return executableName;
   }

   @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false)
   @Override
   public String script() {
      return script;
   }

   @NotNull
   @Override
   public List<String> arguments() {
      return arguments;
   }

   @Override
   public @Nullable String workDir() {
      return workDir;
   }

   /**
    * A null timeout falls back to DEFAULT_TIMEOUT in seconds. Null arguments become an empty list
    * and a null env an empty map, so neither is null after this constructor. Given arguments are
    * wrapped unmodifiable, and the env text is turned into a map by
    * Utils.createEnvMapFromNDString.
    */
   public ExecLocalRequest(SensorDto.ExecLocalRequest dto) {
      this (
              dto.executableName(),
              dto.script(),
              dto.scriptInterpreter(),
              Optional.ofNullable(dto.timeout()).orElseGet(Constants.Sensor.DEFAULT_TIMEOUT::toSeconds),
              Optional.ofNullable(dto.executableArguments())
                      .map(Collections::unmodifiableList).orElse(Collections.emptyList()),
              Optional.ofNullable(dto.env()).map(Utils::createEnvMapFromNDString).orElse(Collections.emptyMap()),
              dto.workDir()

      );
   }

}

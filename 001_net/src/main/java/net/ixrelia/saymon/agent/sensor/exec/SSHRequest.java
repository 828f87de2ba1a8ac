/*
 * Holds everything needed to run one command or script on a remote host over SSH, and builds it
 * from the incoming sensor DTO. The DTO constructor fills in defaults and requires the host. It
 * turns the textual auth and sudoAuth types into Authentication values through private helpers,
 * each of which demands its own fields. Validation annotations require the argument list. The
 * ExecutableOrScriptCheck accepts a request only when exactly one of executableName and script is
 * set.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.RequiredPropertyException;
import net.sf.oval.constraint.CheckWith;
import net.sf.oval.constraint.NotNull;

public record SSHRequest(
    String host,
    int port,
    boolean allowUnknownHosts,
    Authentication auth,
    Authentication sudoAuth,

    @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false)
    String executableName,
    @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false)
    String script,
    String scriptInterpreter,
    @NotNull
    List<String> arguments,
    Map<String, String> env,
    String workDir,
    long timeout) implements ExecRequest, WorkDirAware {

    /**
     * Same as the canonical constructor, but the timeout is set to the default sensor timeout in
     * whole seconds.
     */
    public SSHRequest(
        String host,
        int port,
        boolean allowUnknownHosts,
        Authentication auth,
        Authentication sudoAuth,
        String executableName,
        String script,
        String scriptInterpreter,
        @NotNull List<String> arguments,
        Map<String, String> env,
        String workDir
    ) {
        this(
            host,
            port,
            allowUnknownHosts,
            auth,
            sudoAuth,
            executableName,
            script,
            scriptInterpreter,
            arguments,
            env,
            workDir,
            Constants.Sensor.DEFAULT_TIMEOUT.toSeconds()
        );
    }

    /**
     * Maps a DTO field by field. A missing port becomes 22 and a missing trustUnknownHosts becomes
     * false, while a missing host throws the exception that RequiredPropertyException.of supplies.
     */
    public SSHRequest(SensorDto.SSHRequest dto) {
        // executableArguments wins over args when both are set, and the chosen list is wrapped
        // read-only. The env text is parsed by Utils.createEnvMapFromNDString, and a missing
        // timeout falls back to the default in seconds.
        this(
            Optional.ofNullable(dto.host()).orElseThrow(RequiredPropertyException.of("Host required")),
            Optional.ofNullable(dto.port()).orElse(22),
            Optional.ofNullable(dto.trustUnknownHosts()).orElse(false),
            createAuth(dto),
            createSudoAuth(dto),
            dto.executableName(),
            dto.script(),
            dto.scriptInterpreter(),
            Optional.ofNullable(dto.executableArguments())
                .or(() -> Optional.ofNullable(dto.args()))
                .map(Collections::unmodifiableList)
                .orElse(Collections.emptyList()),
            Optional.ofNullable(dto.env()).map(Utils::createEnvMapFromNDString).orElse(Collections.emptyMap()),
            dto.workDir(),
            Optional.ofNullable(dto.timeout()).orElse(Constants.Sensor.DEFAULT_TIMEOUT.toSeconds())
        );
    }

    /**
     * The auth type is matched after upper-casing, so "password" and "PASSWORD" both pick password
     * login. Null gives an empty Authentication, and any other name throws
     * IllegalArgumentException.
     */
    private static Authentication createAuth(SensorDto.SSHRequest dto) {
        return Optional.ofNullable(dto.auth())
            .map(String::toUpperCase)
            .map(authType -> {
                return switch (authType) {
                    case "NONE" -> Authentication.empty();
                    case "PASSWORD" -> createPasswordAuth(dto);
                    case "SSH_KEY_LOCATION" -> createKeyLocationAuth(dto);
                    case "SSH_PRIVATE_KEY" -> createPrivateKeyAuth(dto);
                    default -> throw new IllegalArgumentException("Unknown Authentication type=" + authType);
                };
            }).orElse(Authentication.empty());
    }

    /**
     * Sudo knows only NONE and PASSWORD, compared in the same case-insensitive way; a missing
     * sudoAuth means no sudo.
     */
    private static Authentication createSudoAuth(SensorDto.SSHRequest dto) {
        return Optional.ofNullable(dto.sudoAuth())
            .map(String::toUpperCase)
            .map(authType -> switch (authType) {
                case "NONE" -> Authentication.empty();
                case "PASSWORD" -> createSudoPasswordAuth(dto);
                default -> throw new IllegalArgumentException("Unknown SudoAuthentication type=" + authType);
            }).orElse(Authentication.empty());
    }

    private static Authentication createPasswordAuth(SensorDto.SSHRequest dto) {
        final var user = Optional.ofNullable(dto.user()).orElseThrow(RequiredPropertyException.of("user"));
        final var password = Optional.ofNullable(dto.password()).orElseThrow(RequiredPropertyException.of("password"));
        return new Authentication(Authentication.Type.BASIC, user, password, null);
    }

    /**
     * A sudo user is required, but a missing sudo password becomes an empty string rather than an
     * error.
     */
    private static Authentication createSudoPasswordAuth(SensorDto.SSHRequest dto) {
        final var user = Optional.ofNullable(dto.sudoUser()).orElseThrow(RequiredPropertyException.of("sudoUser"));
        final var password = Optional.ofNullable(dto.sudoPassword()).orElse("");
        return new Authentication(Authentication.Type.BASIC, user, password, null);
    }

    /**
     * Key-location and private-key auth both produce SSH_KEYS, with the secret holding either a
     * file path or the key text. SSHSensorFactory tells them apart by whether the secret starts
     * with the PEM-style "-----BEGIN" header.
     */
    private static Authentication createKeyLocationAuth(SensorDto.SSHRequest dto) {
        final var user = Optional.ofNullable(dto.user()).orElseThrow(RequiredPropertyException.of("user"));
        final var privateKeyLocation = Optional.ofNullable(dto.privateKeyLocation()).orElseThrow(RequiredPropertyException.of("privateKeyLocation"));
        return new Authentication(Authentication.Type.SSH_KEYS, user, privateKeyLocation, null);
    }

    private static Authentication createPrivateKeyAuth(SensorDto.SSHRequest dto) {
        final var user = Optional.ofNullable(dto.user()).orElseThrow(RequiredPropertyException.of("user"));
        final var privateKey = Optional.ofNullable(dto.privateKey()).orElseThrow(RequiredPropertyException.of("privateKey"));
        return new Authentication(Authentication.Type.SSH_KEYS, user, privateKey, null);
    }

    /**
     * Overrides the ExecRequest accessor and carries the same executable-or-script check on it.
     */
    @Override
    @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false)
    public String executableName() {
        return executableName;
    }

    @Override
    @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false)
    public String script() {
        return script;
    }

    @NotNull
    @Override
    public List<String> arguments() {
        return arguments;
    }
}

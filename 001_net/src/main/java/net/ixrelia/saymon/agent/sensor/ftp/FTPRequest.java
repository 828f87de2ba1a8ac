/*
 * Immutable request built from a SensorDto.FTPRequest, holding the connection, login and listing
 * options that FTPSensor reads through Lombok getters; Lombok also generates equality and
 * toString.
 */
package net.ixrelia.saymon.agent.sensor.ftp;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

import org.jetbrains.annotations.Nullable;

@Getter
@EqualsAndHashCode
@ToString
public class FTPRequest implements SensorRequest {

	@NotNull
	@NotBlank
	private final String  host;
	@NotNull
	@NotBlank
	private final Integer port;

	@NotNull
	@NotBlank
	private final Boolean secureConnection;

	@NotNull
	@NotBlank
	private final String login;

	@NotNull
	@NotBlank
	private final Boolean calculateDirSize;

	@NotNull
	@NotBlank
	private final Boolean listContentNames;

	/**
	 * Kept out of the generated toString so the password does not appear when the request is
	 * logged or printed.
	 */
	@Nullable
	@ToString.Exclude
	private final String password;
	@Nullable
	private final String baseDir;
	@Nullable
	private final String fileMask;
	@Nullable
	private final Integer timeout;

	public FTPRequest(SensorDto.FTPRequest dto) {
		this.host = dto.host();
		// A missing port falls back to 21, while every other field is copied as given, so the
		// nullable ones stay null.
		this.port = Optional.ofNullable(dto.port()).orElse(21);
		this.secureConnection = dto.secureConnection();
		this.login = dto.login();
		this.calculateDirSize = dto.calculateDirSize();
		this.listContentNames = dto.listContentNames();
		this.password = dto.password();
		this.baseDir = dto.baseDir();
		this.fileMask = dto.fileMask();
		this.timeout = dto.timeout();
	}
}

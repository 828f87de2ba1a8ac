/*
 * Groups the request records for each sensor kind in one holder class. Each record only carries
 * parameters and gets the constructor, accessors, equals, hashCode and toString that records
 * generate. Boxed components such as Integer port or Long timeout can be null, while primitive
 * ones such as int timeout or boolean fullList cannot.
 */
package net.ixrelia.saymon.agent.dto;

import java.util.List;
import java.util.Map;

public class SensorDto {

  public static record MountedFileSystemRequest(boolean fullList) {}

  public static record ProcessInfoRequest(String processQuery) {}

  public static record LocalNetworkPortRequest(String protocol, Integer port) {}

  public static record RemoteNetworkPortRequest(
      String protocol, String host, Integer port, Long timeout, String textData) {}

  public static record PingRequest(
      String host, String srcInterface, Integer packetsCount, Long timeout) {}

  /**
   * The record keeps the executableArguments list it was given, so its immutability is shallow:
   * changes to that list show through the accessor.
   */
  public static record ExecLocalRequest(
      String executableName,
      String script,
      String scriptInterpreter,
      Long timeout,
      List<String> executableArguments,
      String env,
      String workDir) {}

  /**
   * jdbcProperties is typed Object, so users must check its runtime type. timeout and verbose are
   * primitive ints here, unlike the Long timeouts of several other requests.
   */
  public static record DatabaseQueryRequest(
      String jdbcUrl,
      String databaseServerUrl,
      String databaseQuery,
      int timeout,
      Object jdbcProperties,
      String jdbcUser,
      String jdbcPassword,
      int verbose) {}

  public static record SnmpRequest(
      String host,
      Integer port,
      String oid,
      int snmpMaxGet,
      String community,
      String snmpVersion,
      String securityName,
      String authProtocol,
      String authPass,
      String privProtocol,
      String privPass,
      boolean convertResultToNumbers) {}

  /**
   * includeResponseBody and sslAllowUntrusted are boxed and may be null, so unboxing them needs a
   * null check; convertXmlToJson and proxyEnabled are primitive.
   */
  public static record HttpSensorRequest(
      String httpRequestUrl,
      String httpRequestMethod,
      Map<String, String> httpRequestHeaders,
      String httpRequestBody,
      Boolean includeResponseBody,
      boolean convertXmlToJson,
      String forceParse,
      Long timeout,
      String httpAuth,
      String httpAuthIdentity,
      String httpAuthSecret,
      String httpAuthWorkstation,
      Boolean sslAllowUntrusted,
      boolean proxyEnabled,
      String proxyUrl,
      String proxyAuth,
      String proxyAuthIdentity,
      String proxyAuthSecret,
      String proxyWorkstation,
      String sslSupportedProtocols) {}

  public static record ConfigurationRequest(String path) {}

  public static record JMXRequest(String target, String mBeanName, String login, String password) {}

  /**
   * timeout is an Integer here, not a Long as in RemoteNetworkPortRequest or SSHRequest.
   */
  public static record FTPRequest(
      String host,
      Integer port,
      boolean secureConnection,
      String login,
      boolean calculateDirSize,
      boolean listContentNames,
      String password,
      String baseDir,
      String fileMask,
      Integer timeout) {}

  /**
   * port is boxed and may be null, while responsePort is a primitive int.
   */
  public static record BinaryProtocolRequest(
      String transport,
      String host,
      Integer port,
      String data,
      Long timeout,
      String parseParams,
      int responsePort) {}

  public static record WMIRequest(
      String powerShellCommand, String script, String namespace, String className) {}

  /**
   * timeout is a primitive long, so it always has a value.
   */
  public static record WinRMRequest(
      String url,
      boolean sslAllowUntrusted,
      boolean forceNativeCommand,
      String script,
      String executableName,
      long timeout,
      String auth,
      String authIdentity,
      String authSecret,
      String authWorkstation) {}

  /**
   * Carries two separate argument lists, executableArguments and args, both held by reference like
   * any record component.
   */
  public static record SSHRequest(
      String host,
      Integer port,
      Boolean trustUnknownHosts,
      String executableName,
      String script,
      String scriptInterpreter,
      List<String> executableArguments,
      List<String> args,
      String env,
      String workDir,
      Long timeout,
      String auth,
      String sudoAuth,
      String user,
      String password,
      String sudoUser,
      String sudoPassword,
      String privateKeyLocation,
      String privateKey) {}

  /**
   * walkDepth is boxed and may be null, unlike the primitive lineMaskLimit and verbose.
   */
  public static record FileSystemTreeRequest(
      String url,
      String auth,
      String authIdentity,
      String authSecret,
      String path,
      String pathMask,
      String lineMask,
      int lineMaskLimit,
      String fileEncoding,
      Integer walkDepth,
      int verbose,
      boolean fullList) {}

  public static record CertificateCheckRequest(
      String url,
      String sslSupportedProtocols,
      boolean proxyEnabled,
      String proxyUrl,
      String proxyAuth,
      String proxyAuthIdentity,
      String proxyAuthSecret,
      String proxyWorkstation) {}

  public static record PrometheusRequest(String url, Integer timeout) {}
}

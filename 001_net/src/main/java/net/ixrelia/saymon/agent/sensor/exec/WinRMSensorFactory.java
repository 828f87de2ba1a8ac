/*
 * Builds sensors that run a script on a remote Windows host over WinRM and turn its exit code and
 * output into an exec reading. createSensor returns a lambda that does all the work on each call.
 * It opens a fresh client context, requires NTLM, configures a WinRmTool from the request, runs
 * the script and shuts the context down in the finally block. Any exception, including the
 * authentication check, is rethrown as a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import io.cloudsoft.winrm4j.client.WinRmClientContext;
import io.cloudsoft.winrm4j.winrm.WinRmTool;
import io.cloudsoft.winrm4j.winrm.WinRmToolResponse;

import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.springframework.stereotype.Component;

@Component
public class WinRMSensorFactory implements SensorFactory<WinRMRequest> {
    @Override
    public Sensor createSensor(WinRMRequest payload) {
        return () -> {
            // Declared outside the try so the finally block can reach it; it stays null if
            // newInstance throws, hence the null check there.
            WinRmClientContext context = null;
            try {
                context = WinRmClientContext.newInstance();
                URI uri = payload.url();
                Authentication auth = payload.auth();
                if (auth.getType() != Authentication.Type.NTLM) {
                    throw new IllegalArgumentException("NTLM authentication required");
                }

                WinRmTool tool = WinRmTool.Builder
                        .builder(uri.getHost(), auth.getDomain(), auth.getUsername(), auth.getSecret())
                        .authenticationScheme(auth.getType().name())
                        .port(definePort(uri))
                        .useHttps("https".equals(uri.getScheme()))
                        .disableCertificateChecks(payload.sslAllowUntrusted())
                        .context(context)
                        .build();
                // The request timeout is in seconds and is applied to the operation, connection
                // and receive limits alike, e.g. 30 becomes 30000 ms for each.
                long timeoutMillis = TimeUnit.SECONDS.toMillis(payload.timeout());
                tool.setOperationTimeout(timeoutMillis);
                tool.setConnectionTimeout(timeoutMillis);
                tool.setReceiveTimeout(timeoutMillis);

                // forceNativeCommand sends the script as a plain command; otherwise it runs as
                // PowerShell, whose error stream may come back in CLIXML form for tryParseStderr
                // to unpack.
                WinRmToolResponse res = payload.forceNativeCommand()
                        ? tool.executeCommand(payload.script())
                        : tool.executePs(payload.script());

                return new ExecSensorReading(
                        res.getStatusCode(),
                        res.getStdOut(),
                        tryParseStderr(res.getStdErr())
                );
            } catch (Exception e) {
                throw new SensorException(e);
            } finally {
                if (context != null) {
                    context.shutdown();
                }
            }
        };
    }

    /**
     * Keeps an explicit port from the URL, since getPort returns -1 when none is given; otherwise
     * picks the WinRM default by scheme, compared case-sensitively as in the useHttps setting.
     */
    private int definePort(URI uri) {
        if (uri.getPort() > 0) {
            return uri.getPort();
        }

        // If no port is specified, default to common WinRM ports
        if ("https".equals(uri.getScheme())) {
            return 5986; // Default port for HTTPS
        } else {
            return 5985; // Default port for HTTP
        }
    }

    /**
     * Plain stderr is returned unchanged. For CLIXML output only the text of each Error-stream S
     * element is kept, one per line, e.g. two such elements holding a and b give "a\nb\n". The dot
     * does not cross line breaks, so an element split over lines is skipped, and marked output
     * with no match yields an empty string.
     */
    private static String tryParseStderr(String stdErr) {
        // Check if the error message contains the XML pattern
        if (!stdErr.contains("#< CLIXML")) {
            return stdErr;
        }

        // Pattern to extract error message from XML
        Pattern pattern = Pattern.compile("<S S=\"Error\">(.*?)</S>");
        Matcher matcher = pattern.matcher(stdErr);

        // StringBuilder to append all matched error messages
        StringBuilder sb = new StringBuilder();

        // Loop through and find all matches
        while (matcher.find()) {
            sb.append(matcher.group(1)).append('\n');
        }

        // Return the concatenated results
        return sb.toString();
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.winrm;
    }
}

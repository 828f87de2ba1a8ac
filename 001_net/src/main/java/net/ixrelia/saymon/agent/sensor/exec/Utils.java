/*
 * Holds helpers for exec requests. One parses newline-separated KEY=VALUE environment text into a
 * map; the other is the OVal check that an exec request names exactly one of an executable or a
 * script.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.oval.Validator;
import net.sf.oval.constraint.CheckWithCheck;
import net.sf.oval.context.OValContext;

import org.apache.commons.lang3.StringUtils;

public final class Utils {

    /**
     * Splits on CR and LF characters, skipping empty lines, and keeps everything after the first =
     * as the value, trimming both key and value. So "A=1\nB=x=y" gives A=1 and B=x=y. A repeated
     * key keeps its last value, and a line without = throws.
     */
    static Map<String, String> createEnvMapFromNDString(String ndString) {
        var map = new HashMap<String, String>();
        StringTokenizer tokenizer = new StringTokenizer(ndString, "\r\n");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            String[] keyValue = token.split("=", -1);
            if (keyValue.length < 2) {
                throw new IllegalArgumentException("Invalid environment variable - should be KEY=VALUE");
            }
            String value = String.join("=", Arrays.copyOfRange(keyValue, 1, keyValue.length));
            map.put(keyValue[0].trim(), value.trim());
        }
        return Collections.unmodifiableMap(map);
    }

    private Utils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * If provided at least 'executableName' or 'script'. But both of them we do not expecting.
     * Normally should be defined the one.
     */
    static class ExecutableOrScriptCheck implements CheckWithCheck.SimpleCheck {
        @Override
        public boolean isSatisfied(Object validatedObject, Object value, OValContext context, Validator validator) {
            ExecRequest obj = (ExecRequest) validatedObject;
            // Blank strings count as absent, so the check passes only when exactly one of the two
            // has text.
            boolean executableDefined = StringUtils.isNotBlank(obj.executableName());
            boolean scriptDefined = StringUtils.isNotBlank(obj.script());

            if (executableDefined && scriptDefined) {
                return false;
            }

            return executableDefined || scriptDefined;
        }
    }
}

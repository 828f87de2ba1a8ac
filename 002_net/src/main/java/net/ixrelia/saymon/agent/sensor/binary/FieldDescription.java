/*
 * Describes one field of a binary reply, built by Gson from the sensors' parse parameters. It
 * holds where the field starts, how many bytes it spans, and its result name. It also says how
 * getFieldValue turns those bytes into a string.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import java.math.BigInteger;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.NotNull;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.Nullable;

class FieldDescription {

    /**
     * Matches each two-character pair not at the end, so replaceAll("$0:") turns "0A1B2C" into
     * "0A:1B:2C".
     */
    static final Pattern HEX_FORMAT = Pattern.compile("..(?!$)");

    @NotNull
    private final String fieldName;
    @NotNull
    @MemberOf(value = {"text", "integer", "little-endian-integer", "custom-hex-fractional", "hex"})
    private final String fieldType;
    @NotNull
    private final Integer offset;
    /**
     * May be null or zero; the sensors then read from offset to the end of the reply.
     */
    private final Integer length;

    FieldDescription(final Integer length, final Integer offset, final String fieldName,
                     final String fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.offset = offset;
        this.length = length;
    }

    @Nullable
    public Integer getLength() {
        return length;
    }

    Integer getOffset() {
        return offset;
    }

    String getFieldName() {
        return fieldName;
    }

    /**
     * The type is matched ignoring case. "text" decodes with the platform default charset, and
     * "integer" reads signed big-endian, so FF gives "-1" and 01 00 gives "256".
     * "little-endian-integer" reverses a copy first, so 00 01 gives "256".
     */
    String getFieldValue(final byte[] bytes) {
        final String responseString = DatatypeConverter.printHexBinary(bytes);
        if ("text".equalsIgnoreCase(fieldType)) {
            return new String(bytes);
        } else if ("integer".equalsIgnoreCase(fieldType)) {
            return new BigInteger(bytes).toString();
        } else if ("little-endian-integer".equalsIgnoreCase(fieldType)) {
            byte[] reversedBytes = ArrayUtils.clone(bytes);
            ArrayUtils.reverse(reversedBytes);
            return new BigInteger(reversedBytes).toString();
        } else if ("custom-hex-fractional".equalsIgnoreCase(fieldType)) {
            // The first byte is the whole part and the remaining hex is divided by 256, so 05 80
            // gives 5 + 128/256, printed "5.5". Fewer than two hex characters throw an index
            // error.
            int intPart = Integer.parseInt(responseString.substring(0, 2), 16);
            double divPart = Integer.parseInt(responseString.substring(2), 16);
            return String.valueOf(intPart + (divPart / 256));
        } else if ("hex".equalsIgnoreCase(fieldType)) {
            return HEX_FORMAT.matcher(responseString).replaceAll("$0:");
        } else {
            throw new IllegalArgumentException("Unknown field type: " + fieldType);
        }
    }

}

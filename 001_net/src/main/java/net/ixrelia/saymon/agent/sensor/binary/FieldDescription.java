/*
 * Describes one field to cut out of a binary reply, deserialized from JSON, and converts the
 * chosen bytes to a string according to its type. The sensors pick the bytes from offset and
 * length, then call getFieldValue; a null or zero length there means the rest of the reply.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.NotNull;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.Nullable;

public record FieldDescription(@Nullable Integer length, @NotNull Integer offset, @NotNull String fieldName,
                        @NotNull @MemberOf({"text", "integer", "little-endian-integer", "custom-hex-fractional", "hex"}) String fieldType) {
    // Matches each two-character pair that is not at the end, so replacing with $0: turns 0AFF10
    // into 0A:FF:10.
    static final Pattern HEX_FORMAT = Pattern.compile("..(?!$)");

    // Jackson builds instances through this constructor from the keys length, offset, fieldName
    // and fieldType; a key that is absent arrives as null.
    @JsonCreator
    public FieldDescription(final @JsonProperty("length") @Nullable Integer length,
                            final @JsonProperty("offset") Integer offset,
                            final @JsonProperty("fieldName") String fieldName,
                            final @JsonProperty("fieldType") String fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.offset = offset;
        this.length = length;
    }

    // The field type is matched case-insensitively.
    String getFieldValue(final byte[] bytes) {
        // The hex text is built for every type but used only by the fractional and hex branches.
        final String responseString = DatatypeConverter.printHexBinary(bytes);
        if ("text".equalsIgnoreCase(this.fieldType)) {
            // Decodes with the platform default charset.
            return new String(bytes);
        } else if ("integer".equalsIgnoreCase(this.fieldType)) {
            // Big-endian two's complement: the byte FF gives -1 while 00 FF gives 255; an empty
            // array throws NumberFormatException.
            return new BigInteger(bytes).toString();
        } else if ("little-endian-integer".equalsIgnoreCase(this.fieldType)) {
            byte[] reversedBytes = ArrayUtils.clone(bytes);
            ArrayUtils.reverse(reversedBytes);
            // Reversing a copy makes the bytes 01 02 read as 0x0201, which is 513.
            return new BigInteger(reversedBytes).toString();
        } else if ("custom-hex-fractional".equalsIgnoreCase(this.fieldType)) {
            // The first byte is the whole part and the remaining bytes a numerator over 256: 12 80
            // gives 18 + 128/256 = 18.5; fewer than two bytes throw.
            final int intPart = Integer.parseInt(responseString.substring(0, 2), 16);
            final double divPart = Integer.parseInt(responseString.substring(2), 16);
            return String.valueOf(intPart + (divPart / 256));
        } else if ("hex".equalsIgnoreCase(this.fieldType)) {
            return HEX_FORMAT.matcher(responseString).replaceAll("$0:");
        } else {
            // This runtime error lets the sensors fall back to the next branch when one remains.
            throw new IllegalArgumentException("Unknown field type: " + this.fieldType);
        }
    }

    @Nullable
    public Integer length() {
        return this.length;
    }

    @NotNull
    public Integer offset() {
        return this.offset;
    }

    @NotNull
    public String fieldName() {
        return this.fieldName;
    }

    @NotNull
    @MemberOf({"text", "integer", "little-endian-integer", "custom-hex-fractional", "hex"})
    public String fieldType() {
        return this.fieldType;
    }
}

package net.ixrelia.saymon.agent.sensor.meta;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Metadata tree keyed by field name: leaves are ResultFieldMetadata, fields whose type (not an enum)
 * lives under net.ixrelia. become nested ResultMetadata.
 */
public class ResultMetadata extends HashMap<String, Object> {

    /**
     * Enum constants are excluded, otherwise an enum's own values (typed as the enum, inside the
     * project package) would recurse forever.
     */
    private static boolean isProjectClassField(Field field) {
        return ClassUtils.getPackageName(field.getType()).startsWith("net.ixrelia.")
            && !field.isEnumConstant(); // skip enum values
    }

    /**
     * Fields with neither annotation and no project type are left out of the metadata entirely.
     */
    private static final ReflectionUtils.FieldFilter META_ANNOTATION_FILTER = new ReflectionUtils.FieldFilter() {
        @Override
        public boolean matches(Field field) {
            return field.getAnnotation(Type.class) != null
                || field.getAnnotation(ChangeRate.class) != null
                || isProjectClassField(field);
        }
    };

    /**
     * Recursion has no cycle guard, so a project type that refers back to itself would overflow
     * the stack.
     */
    public static ResultMetadata fromClass(Class<?> resultClass) {
        final ResultMetadata ret = new ResultMetadata();
        ReflectionUtils.doWithFields(resultClass, field -> {
            // if it's not simple field, but custom object, then collect data of it's fields recursively
            if (isProjectClassField(field) && !field.getType().isEnum()) {
                ret.put(field.getName(), ResultMetadata.fromClass(field.getType()));
            } else {
                Type type = field.getAnnotation(Type.class);
                ChangeRate changeRate = field.getAnnotation(ChangeRate.class);
                ret.put(
                    field.getName(),
                    new ResultFieldMetadata(
                        type == null ? null : type.value(),
                        changeRate == null ? null : changeRate.value()
                    )
                );
            }
        }, META_ANNOTATION_FILTER);
        return ret;
    }
}

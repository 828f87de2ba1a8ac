/*
 * Builds, by reflection, a map describing which fields of a reading class carry type or
 * change-rate metadata. fromClass walks the fields through Spring ReflectionUtils and keeps only
 * those that pass the filter. Each kept field becomes either a ResultFieldMetadata leaf or, for a
 * project-package class, a nested ResultMetadata built by recursion.
 */
package net.ixrelia.saymon.agent.sensor.meta;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class ResultMetadata extends HashMap<String, Object> {

    /**
     * Fields whose type lives under the project package are treated as nested structures, except
     * enum constants and, in fromClass, enum-typed fields.
     */
    private static boolean isProjectClassField(Field field) {
        return ClassUtils.getPackageName(field.getType()).startsWith("net.ixrelia.") && !field.isEnumConstant();
    }

    /**
     * A field with neither annotation whose type lies outside the project packages, such as a
     * plain String, is skipped and gets no key.
     */
    private static final ReflectionUtils.FieldFilter META_ANNOTATION_FILTER = new ReflectionUtils.FieldFilter() {
        @Override
        public boolean matches(Field field) {
            return field.getAnnotation(Type.class) != null ||
                    field.getAnnotation(ChangeRate.class) != null ||
                    isProjectClassField(field);
        }
    };

    public static ResultMetadata fromClass(Class<?> resultClass) {
        final ResultMetadata ret = new ResultMetadata();
        ReflectionUtils.doWithFields(resultClass, new ReflectionUtils.FieldCallback() {
            @Override
            public void doWith(Field field) throws IllegalArgumentException {
                // Project enum fields pass the filter but become leaves, not nested maps.
                if (isProjectClassField(field) && !field.getType().isEnum()) {
                    ret.put(field.getName(), fromClass(field.getType()));
                } else {
                    final ResultFieldMetadata.Builder fieldMetaBuilder = ResultFieldMetadata.builder();
                    final Type type = field.getAnnotation(Type.class);
                    if (type != null) {
                        fieldMetaBuilder.setType(type.value());
                    }
                    final ChangeRate changeRate = field.getAnnotation(ChangeRate.class);
                    if (changeRate != null) {
                        fieldMetaBuilder.setChangeRate(changeRate.value());
                    }
                    // A field with neither annotation reaches this line only as a project enum and
                    // still gets a leaf built from an empty builder.
                    ret.put(field.getName(), fieldMetaBuilder.build());
                }
            }
        }, META_ANNOTATION_FILTER);

        return ret;
    }
}

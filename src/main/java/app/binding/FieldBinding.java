package app.binding;

public final class FieldBinding {
    private final Class<?> declaringType;
    private final com.alibaba.fastjson.util.FieldInfo fieldInfo;

    private final String name;

    public FieldBinding(final Class<?> declaringType, final com.alibaba.fastjson.util.FieldInfo fieldInfo) {
        this.declaringType = declaringType;
        this.fieldInfo = fieldInfo;

        // Read once at construction, so getName returns this stored value.
        this.name = fieldInfo.name;
    }

    public int getOrdinal() {
        // FieldInfo keeps its ordinal private; it is the one its JSONField annotation gives, else 0.
        return fieldInfo.getAnnotation() == null ? 0 : fieldInfo.getAnnotation().ordinal();
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return fieldInfo.jsonDirect;
    }
}

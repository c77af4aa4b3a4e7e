package app.binding;

public final class FieldBinding {
    private final Class<?> declaringType;
    private final com.alibaba.fastjson.util.c_2 fieldInfo;

    private final String name;

    public FieldBinding(final Class<?> declaringType, final com.alibaba.fastjson.util.c_2 fieldInfo) {
        this.declaringType = declaringType;
        this.fieldInfo = fieldInfo;

        // Read once at construction, so getName returns this stored value without calling j again.
        this.name = fieldInfo.j();
    }

    public int getOrdinal() {
        return fieldInfo.i;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return fieldInfo.r;
    }
}

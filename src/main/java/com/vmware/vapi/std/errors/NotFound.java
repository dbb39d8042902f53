package com.vmware.vapi.std.errors;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.internal.bindings.BindingsUtil;

import java.util.List;
import java.util.Set;

/**
 * The error thrown when something that a call names does not exist.
 */
public final class NotFound extends RuntimeException implements StaticStructure {
    private static final long serialVersionUID = 1L;
    private List<String> messages;
    private final ErrorValue __dynamicStructureFields = new ErrorValue(_getCanonicalTypeName());

    public NotFound() {
    }

    public NotFound(List<String> messages) {
        this.messages = messages;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    @Override
    public String getMessage() {
        return messages == null ? null : String.join("; ", messages);
    }

    @Override
    public StructType _getType() {
        return StructDefinitions.notFound;
    }

    @Override
    public ErrorValue _getDataValue() {
        ErrorValue dataValue = (ErrorValue) __dynamicStructureFields.copy();
        dataValue.setField("messages",
                BindingsUtil.toDataValue(messages, _getType().getField("messages")));
        return dataValue;
    }

    @Override
    public void _validate() {
        _getType().validate(_getDataValue());
    }

    @Override
    public boolean _hasTypeNameOf(Class<? extends Structure> clazz) {
        return BindingsUtil.hasTypeNameOf(__dynamicStructureFields, clazz);
    }

    @Override
    public <T extends Structure> T _convertTo(Class<T> clazz) {
        return BindingsUtil.convertTo(this, clazz);
    }

    @Override
    public void _setDynamicField(String fieldName, DataValue fieldValue) {
        if (_getType().getFieldNames().contains(fieldName)) {
            throw new BindingsException("The structure contains static field with name " + fieldName);
        }
        __dynamicStructureFields.setField(fieldName, fieldValue);
    }

    @Override
    public DataValue _getDynamicField(String fieldName) {
        if (!__dynamicStructureFields.getFieldNames().contains(fieldName)) {
            throw new BindingsException("The structure doesn't contain dynamic field with name " + fieldName);
        }
        return __dynamicStructureFields.getField(fieldName);
    }

    @Override
    public Set<String> _getDynamicFieldNames() {
        return __dynamicStructureFields.getFieldNames();
    }

    @Override
    public String _getCanonicalName() {
        return __dynamicStructureFields.getName();
    }

    public static StructType _getClassType() {
        return StructDefinitions.notFound;
    }

    public static String _getCanonicalTypeName() {
        return _getClassType().getName();
    }
}

package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.BindingsUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Binding types for the operation introspection interface. Each structure keeps its declared
 * fields as Java fields, and any other fields in a StructValue of dynamic fields.
 */
public interface OperationTypes {
/**
 * Describes one data type. elementDefinition and fields hold further DataDefinition values, so
 * definitions can nest.
 */
public final static class DataDefinition
    implements Serializable, StaticStructure {
private final static long serialVersionUID = 1L;
/**
 * An open enumeration: it can hold names not listed in Values, and such instances report _UNKNOWN
 * from getEnumValue.
 */
public static final class DataType extends ApiEnumeration<DataType> {
    public enum Values {
        BINARY,
        BOOLEAN,
        DOUBLE,
        DYNAMIC_STRUCTURE,
        ERROR,
        ANY_ERROR,
        LIST,
        LONG,
        OPAQUE,
        OPTIONAL,
        SECRET,
        STRING,
        STRUCTURE,
        STRUCTURE_REF,
        VOID,
         /**
        *To support forward compatibility.
        */
        _UNKNOWN
    };
    public final static DataType BINARY = new DataType("BINARY");
    public final static DataType BOOLEAN = new DataType("BOOLEAN");
    public final static DataType DOUBLE = new DataType("DOUBLE");
    public final static DataType DYNAMIC_STRUCTURE = new DataType("DYNAMIC_STRUCTURE");
    public final static DataType ERROR = new DataType("ERROR");
    public final static DataType ANY_ERROR = new DataType("ANY_ERROR");
    public final static DataType LIST = new DataType("LIST");
    public final static DataType LONG = new DataType("LONG");
    public final static DataType OPAQUE = new DataType("OPAQUE");
    public final static DataType OPTIONAL = new DataType("OPTIONAL");
    public final static DataType SECRET = new DataType("SECRET");
    public final static DataType STRING = new DataType("STRING");
    public final static DataType STRUCTURE = new DataType("STRUCTURE");
    public final static DataType STRUCTURE_REF = new DataType("STRUCTURE_REF");
    public final static DataType VOID = new DataType("VOID");
    /**
     * Every predefined constant must appear here. values() and the name map are built from this
     * array, and the order here is the order values() returns.
     */
    private static final DataType[] $VALUES = { BINARY, BOOLEAN, DOUBLE, DYNAMIC_STRUCTURE, ERROR, ANY_ERROR, LIST, LONG, OPAQUE, OPTIONAL, SECRET, STRING, STRUCTURE, STRUCTURE_REF, VOID };
    /**
     * Static initializers run in textual order, so this line must stay after $VALUES and the
     * constants. Placed earlier, buildNameMap would see null.
     */
    private static final Map<String, DataType> $NAME_TO_VALUE_MAP = ApiEnumeration.<DataType>buildNameMap($VALUES);
    /**
     * Create an unknown instance.
     *
     */
    private DataType() {
        super(Values._UNKNOWN.name());
    }
    /**
     * Creates an instance of the specific class.
     *
     * @param name name of the instance being constructed.
     */
    private DataType(String name) {
        super(name);
    }
    /**
     * Returns the values defined in this type.
     *
     * @return Values defined.
     */
    public static DataType[] values() {
        // A clone is returned so that callers cannot replace entries in the shared array.
        return $VALUES.clone();
    }
    /**
     * Returns the constant with the specified name.
     *
     * @param name Name of the constant to return.
     * @return The specific instance.
     */
    public static DataType valueOf(String name) {
        // Null is rejected up front rather than being turned into an instance.
        if (name == null) {
            throw new NullPointerException();
        }
        // Known names return the shared constant, so == works for them. An unknown name gets a
        // fresh instance on every call: valueOf("X") != valueOf("X"), so compare those by name().
        DataType predefined = $NAME_TO_VALUE_MAP.get(name);
        if (predefined != null) {
            return predefined;
        }
        return new DataType(name);
    }
    /**
     * Returns whether this instance is unknown in this SDK version.
     *
     * @return The unknown state.
     */
    public boolean isUnknown() {
        // This is true both for unrecognised names and for an instance whose name is literally
        // "_UNKNOWN".
        return getEnumValue() == Values._UNKNOWN;
    }
    /**
     * Returns the known value for the specific enumeration instance.
     *
     * @return The known value.
     */
    public Values getEnumValue() {
        // Any name missing from Values yields _UNKNOWN instead of throwing.
        try {
            return Values.valueOf(this.name());
        } catch (IllegalArgumentException iae) {
            return Values._UNKNOWN;
        }
    }
    /**
     * On deserialization, the name is routed through valueOf so that known names map back to their
     * shared constants and identity comparisons keep working.
     */
    private Object readResolve() {
        return valueOf(this.name());
    }
}
private DataType type;
private DataDefinition elementDefinition;
private String name;
private Map<String, DataDefinition> fields;
/**
 * An internal field used to store all dynamic fields that structure may
 * contain.
 *
 */
protected final StructValue __dynamicStructureFields;
/**
 * Construct a DataDefinition.
 *
 * @param type Initial value of type.
 * @param elementDefinition Initial value of elementDefinition.
 * @param name Initial value of name.
 * @param fields Initial value of fields.
 */
public DataDefinition(
    DataType type,
    DataDefinition elementDefinition,
    String name,
    Map<String, DataDefinition> fields) {
    // Public constructors start from an empty StructValue named after dataDefinition, so the new
    // instance has no dynamic fields.
    this(createEmptyStructValue(), type, elementDefinition, name, fields);
}
/**
 * Create an instance of the type.
 *
 */
public DataDefinition() {
    this(createEmptyStructValue());
}
/**
 * Construct a DataDefinition.
 *
 * @param __dynamicStructureFields data to construct the StaticStructure instance
 */
protected DataDefinition(StructValue __dynamicStructureFields) {
    // The backing struct is required. toString, _getCanonicalName and every dynamic-field method
    // read it.
    Validate.notNull(__dynamicStructureFields);
    this.__dynamicStructureFields = __dynamicStructureFields;
}
/**
 * Construct a DataDefinition.
 *
 * @param __dynamicStructureFields data to construct the StaticStructure instance
 * @param type Initial value of type.
 * @param elementDefinition Initial value of elementDefinition.
 * @param name Initial value of name.
 * @param fields Initial value of fields.
 */
protected DataDefinition(
        StructValue __dynamicStructureFields,
        DataType type,
        DataDefinition elementDefinition,
        String name,
        Map<String, DataDefinition> fields) {
    // This chains to the one-argument constructor so the null check runs on every construction
    // path.
    this(__dynamicStructureFields);
    this.type = type;
    this.elementDefinition = elementDefinition;
    this.name = name;
    this.fields = fields;
}
public DataType getType() {
    return this.type;
}
public void setType(DataType type) {
    this.type = type;
}
public DataDefinition getElementDefinition() {
    return this.elementDefinition;
}
public void setElementDefinition(DataDefinition elementDefinition) {
    this.elementDefinition = elementDefinition;
}
public String getName() {
    return this.name;
}
public void setName(String name) {
    this.name = name;
}
public Map<String, DataDefinition> getFields() {
    return this.fields;
}
public void setFields(Map<String, DataDefinition> fields) {
    this.fields = fields;
}
/**
 * Return the VAPI structure type for the existing binding type.
 *
 * @return The VAPI structure type for the existing binding type.
 */
public StructType _getType() {
    return OperationDefinitions.dataDefinition;
}
/**
 * Return the VAPI structure value for the existing binding type.
 *
 * @return The VAPI structure value for the existing binding type.
 */
public StructValue _getDataValue() {
    /*
     * Make a copy of __dynamicStructureFields in order to make sure that
     * future dynamic field updates will not affect this instance
     */
    StructValue dataValue = __dynamicStructureFields.copy();
    // Declared fields are written onto the copy after the dynamic ones. If the backing struct
    // carries a field with a declared name, as a struct passed to _newInstance may, the Java field
    // value replaces it.
    this._updateDataValue(dataValue);
    return dataValue;
}
/**
 * Update the VAPI structure value associated with this binding structure with
 * the current binding structure's field values.
 *
 * @param structValue the VAPI structure value to be updated.
 */
protected void _updateDataValue(StructValue structValue) {
    // Each value is converted with its field type from OperationDefinitions.dataDefinition, so
    // these names must match that definition exactly.
    structValue.setField("type", BindingsUtil.toDataValue(this.type, _getType().getField("type")));
    structValue.setField("element_definition", BindingsUtil.toDataValue(this.elementDefinition, _getType().getField("element_definition")));
    structValue.setField("name", BindingsUtil.toDataValue(this.name, _getType().getField("name")));
    structValue.setField("fields", BindingsUtil.toDataValue(this.fields, _getType().getField("fields")));
}
/**
 * Validate this instance against its VAPI structure type.
 */
public void _validate() {
    // Validates a fresh snapshot and leaves the instance unchanged.
    _getType().validate(_getDataValue());
}
/**
 * {@inheritDoc}
 */
@Override
public boolean equals(Object obj) {
    return BindingsUtil.areEqual(this, obj);
}
/**
 * {@inheritDoc}
 */
@Override
public int hashCode() {
    return BindingsUtil.computeHashCode(this);
}
/**
 * {@inheritDoc}
 */
@Override
public String toString() {
    return BindingsUtil.convertToString(this, __dynamicStructureFields);
}
/**
 * Check if the type name of this structure matches the type name 
 * associated with the specified class.
 * 
 * @param clazz The class that specifies the type name to match
 * @return true if the type names match. False otherwise.
 */
@Override
public boolean _hasTypeNameOf(Class<? extends Structure> clazz) {
    return BindingsUtil.hasTypeNameOf(__dynamicStructureFields, clazz);
}
/**
 * Explicit conversion of DataDefinition to another class.
 * 
 * @param clazz Class to convert to
 * @return resulting instance of the converted class
 */
@Override
public <T extends Structure> T _convertTo(Class<T> clazz) {
    return BindingsUtil.convertTo(this, clazz);
}
/**
 * Internal method to set a dynamic field. Dynamic fields are those 
 * structure fields that are not declared in the definition of the 
 * structure but the structure can contain them.
 * This method can override the value of a field with the same name.
 * This method will throw if the provided name matches a declared field.
 *
 * @param fieldName name of the dynamic field
 * @param fieldValue reference to the dynamic field value
 */
@Override
public void _setDynamicField(String fieldName, DataValue fieldValue) {
    // Declared names are refused so that a dynamic value never collides with a declared field in
    // _getDataValue.
    if (this._getType().getFieldNames().contains(fieldName)) {
        throw new BindingsException("The structure contains static field with name " + fieldName);
    }
    __dynamicStructureFields.setField(fieldName, fieldValue);
}
/**
 * Internal method to get a dynamic field. Dynamic fields are those 
 * structure fields that are not declared in the definition of the 
 * structure but the structure can contain them.
 * This will throw if such field doesn't exist in the structure.
 *
 * @param fieldName name of the dynamic field
 * @return reference to the dynamic field value
 */
@Override
public DataValue _getDynamicField(String fieldName) {
    // An absent name throws rather than returning null.
    if (!__dynamicStructureFields.getFieldNames().contains(fieldName)) {
        throw new BindingsException("The structure doesn't contain dynamic field with name " + fieldName);
    }
    return __dynamicStructureFields.getField(fieldName);
}
/**
 * Internal method to get all dynamic field names.
 *
 * @return a set of all dynamic field names for the structure
 */
@Override
public Set<String> _getDynamicFieldNames() {
    return __dynamicStructureFields.getFieldNames();
}
/**
 * Return the structure definition for the binding type.
 */
public static StructType _getClassType() {
    return OperationDefinitions.dataDefinition;
}
/**
 * {@inheritDoc}
 */
@Override
public String _getCanonicalName() {
    // The name is taken from the backing struct. For an instance made by _newInstance, that is the
    // name of the given struct.
    return __dynamicStructureFields.getName();
}
/**
 * Return the canonical type name for the binding type.
 */
public static String _getCanonicalTypeName() {
    return _getClassType().getName();
}
/**
 * Create an instance of the type from the {@link StructValue}. 
 */
public static DataDefinition _newInstance(StructValue structValue) {
    // The given struct becomes the dynamic-field store without a copy, and the declared Java
    // fields stay null. Later calls to _setDynamicField change that same struct.
    return new DataDefinition(structValue);
}
/**
 * Create empty StructValue associated with this structure type.
 *
 * @return an empty StructValue associated with this type.
 */
private static StructValue createEmptyStructValue() {
    return new StructValue(OperationDefinitions.dataDefinition.getName());
}
}
/**
 * Describes an operation through its input, output and error definitions, each of which is a
 * DataDefinition.
 */
public final static class Info
    implements Serializable, StaticStructure {
private final static long serialVersionUID = 1L;
private DataDefinition inputDefinition;
private DataDefinition outputDefinition;
private List<DataDefinition> errorDefinitions;
/**
 * An internal field used to store all dynamic fields that structure may
 * contain.
 *
 */
protected final StructValue __dynamicStructureFields;
/**
 * Construct a Info.
 *
 * @param inputDefinition Initial value of inputDefinition.
 * @param outputDefinition Initial value of outputDefinition.
 * @param errorDefinitions Initial value of errorDefinitions.
 */
public Info(
    DataDefinition inputDefinition,
    DataDefinition outputDefinition,
    List<DataDefinition> errorDefinitions) {
    // Starts from an empty StructValue named after OperationDefinitions.info, so the new instance
    // has no dynamic fields.
    this(createEmptyStructValue(), inputDefinition, outputDefinition, errorDefinitions);
}
/**
 * Create an instance of the type.
 *
 */
public Info() {
    this(createEmptyStructValue());
}
/**
 * Construct a Info.
 *
 * @param __dynamicStructureFields data to construct the StaticStructure instance
 */
protected Info(StructValue __dynamicStructureFields) {
    // The backing struct is required by toString, _getCanonicalName and the dynamic-field methods.
    Validate.notNull(__dynamicStructureFields);
    this.__dynamicStructureFields = __dynamicStructureFields;
}
/**
 * Construct a Info.
 *
 * @param __dynamicStructureFields data to construct the StaticStructure instance
 * @param inputDefinition Initial value of inputDefinition.
 * @param outputDefinition Initial value of outputDefinition.
 * @param errorDefinitions Initial value of errorDefinitions.
 */
protected Info(
        StructValue __dynamicStructureFields,
        DataDefinition inputDefinition,
        DataDefinition outputDefinition,
        List<DataDefinition> errorDefinitions) {
    this(__dynamicStructureFields);
    this.inputDefinition = inputDefinition;
    this.outputDefinition = outputDefinition;
    this.errorDefinitions = errorDefinitions;
}
public DataDefinition getInputDefinition() {
    return this.inputDefinition;
}
public void setInputDefinition(DataDefinition inputDefinition) {
    this.inputDefinition = inputDefinition;
}
public DataDefinition getOutputDefinition() {
    return this.outputDefinition;
}
public void setOutputDefinition(DataDefinition outputDefinition) {
    this.outputDefinition = outputDefinition;
}
public List<DataDefinition> getErrorDefinitions() {
    return this.errorDefinitions;
}
public void setErrorDefinitions(List<DataDefinition> errorDefinitions) {
    this.errorDefinitions = errorDefinitions;
}
/**
 * Return the VAPI structure type for the existing binding type.
 *
 * @return The VAPI structure type for the existing binding type.
 */
public StructType _getType() {
    return OperationDefinitions.info;
}
/**
 * Return the VAPI structure value for the existing binding type.
 *
 * @return The VAPI structure value for the existing binding type.
 */
public StructValue _getDataValue() {
    /*
     * Make a copy of __dynamicStructureFields in order to make sure that
     * future dynamic field updates will not affect this instance
     */
    StructValue dataValue = __dynamicStructureFields.copy();
    // Declared fields overwrite any same-named entries copied from the backing struct.
    this._updateDataValue(dataValue);
    return dataValue;
}
/**
 * Update the VAPI structure value associated with this binding structure with
 * the current binding structure's field values.
 *
 * @param structValue the VAPI structure value to be updated.
 */
protected void _updateDataValue(StructValue structValue) {
    // These names must match the fields of OperationDefinitions.info. errorDefinitions is
    // converted as a list of DataDefinition.
    structValue.setField("input_definition", BindingsUtil.toDataValue(this.inputDefinition, _getType().getField("input_definition")));
    structValue.setField("output_definition", BindingsUtil.toDataValue(this.outputDefinition, _getType().getField("output_definition")));
    structValue.setField("error_definitions", BindingsUtil.toDataValue(this.errorDefinitions, _getType().getField("error_definitions")));
}
/**
 * Validate this instance against its VAPI structure type.
 */
public void _validate() {
    _getType().validate(_getDataValue());
}
/**
 * {@inheritDoc}
 */
@Override
public boolean equals(Object obj) {
    return BindingsUtil.areEqual(this, obj);
}
/**
 * {@inheritDoc}
 */
@Override
public int hashCode() {
    return BindingsUtil.computeHashCode(this);
}
/**
 * {@inheritDoc}
 */
@Override
public String toString() {
    return BindingsUtil.convertToString(this, __dynamicStructureFields);
}
/**
 * Check if the type name of this structure matches the type name 
 * associated with the specified class.
 * 
 * @param clazz The class that specifies the type name to match
 * @return true if the type names match. False otherwise.
 */
@Override
public boolean _hasTypeNameOf(Class<? extends Structure> clazz) {
    return BindingsUtil.hasTypeNameOf(__dynamicStructureFields, clazz);
}
/**
 * Explicit conversion of Info to another class.
 * 
 * @param clazz Class to convert to
 * @return resulting instance of the converted class
 */
@Override
public <T extends Structure> T _convertTo(Class<T> clazz) {
    return BindingsUtil.convertTo(this, clazz);
}
/**
 * Internal method to set a dynamic field. Dynamic fields are those 
 * structure fields that are not declared in the definition of the 
 * structure but the structure can contain them.
 * This method can override the value of a field with the same name.
 * This method will throw if the provided name matches a declared field.
 *
 * @param fieldName name of the dynamic field
 * @param fieldValue reference to the dynamic field value
 */
@Override
public void _setDynamicField(String fieldName, DataValue fieldValue) {
    // Declared names are refused so that a dynamic value never collides with a declared field.
    if (this._getType().getFieldNames().contains(fieldName)) {
        throw new BindingsException("The structure contains static field with name " + fieldName);
    }
    __dynamicStructureFields.setField(fieldName, fieldValue);
}
/**
 * Internal method to get a dynamic field. Dynamic fields are those 
 * structure fields that are not declared in the definition of the 
 * structure but the structure can contain them.
 * This will throw if such field doesn't exist in the structure.
 *
 * @param fieldName name of the dynamic field
 * @return reference to the dynamic field value
 */
@Override
public DataValue _getDynamicField(String fieldName) {
    if (!__dynamicStructureFields.getFieldNames().contains(fieldName)) {
        throw new BindingsException("The structure doesn't contain dynamic field with name " + fieldName);
    }
    return __dynamicStructureFields.getField(fieldName);
}
/**
 * Internal method to get all dynamic field names.
 *
 * @return a set of all dynamic field names for the structure
 */
@Override
public Set<String> _getDynamicFieldNames() {
    return __dynamicStructureFields.getFieldNames();
}
/**
 * Return the structure definition for the binding type.
 */
public static StructType _getClassType() {
    return OperationDefinitions.info;
}
/**
 * {@inheritDoc}
 */
@Override
public String _getCanonicalName() {
    return __dynamicStructureFields.getName();
}
/**
 * Return the canonical type name for the binding type.
 */
public static String _getCanonicalTypeName() {
    return _getClassType().getName();
}
/**
 * Create an instance of the type from the {@link StructValue}. 
 */
public static Info _newInstance(StructValue structValue) {
    // The given struct is used directly as the dynamic-field store, and the declared Java fields
    // stay null.
    return new Info(structValue);
}
/**
 * Create empty StructValue associated with this structure type.
 *
 * @return an empty StructValue associated with this type.
 */
private static StructValue createEmptyStructValue() {
    return new StructValue(OperationDefinitions.info.getName());
}
}
}

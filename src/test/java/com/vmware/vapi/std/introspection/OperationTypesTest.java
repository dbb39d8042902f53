/*
 * Tests the introspection binding types. info builds an Info whose input, output and error
 * definitions are DataDefinition trees, and the tests convert it to a StructValue and back through
 * TypeConverterImpl and BindingsUtil. Other tests check validation of required fields, dynamic
 * fields, the open DataType enumeration and its serialization, and conversion to another structure
 * binding. SameFields mirrors the data-definition fields under a different type name, so that
 * conversion can be checked. converterRules checks how optional and map types convert in each
 * direction.
 */
package com.vmware.vapi.std.introspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.bindings.type.MapType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;
import com.vmware.vapi.internal.bindings.BindingsUtil;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.std.introspection.OperationTypes.DataDefinition;
import com.vmware.vapi.std.introspection.OperationTypes.DataDefinition.DataType;
import com.vmware.vapi.std.introspection.OperationTypes.Info;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class OperationTypesTest {
    private final TypeConverterImpl converter = new TypeConverterImpl();

    /**
     * A STRING definition with no element definition, name or fields.
     */
    private static DataDefinition string() {
        return new DataDefinition(DataType.STRING, null, null, null);
    }

    /**
     * input is a named STRUCTURE with one string field, output an optional of an optional of
     * string named "out", and the only error definition is not_found with no fields.
     */
    static Info info() {
        Map<String, DataDefinition> fields = new LinkedHashMap<String, DataDefinition>();
        fields.put("service_id", string());
        DataDefinition input = new DataDefinition(DataType.STRUCTURE, null, "input", fields);
        DataDefinition output = new DataDefinition(DataType.OPTIONAL,
                new DataDefinition(DataType.OPTIONAL, string(), null, null), "out", null);
        DataDefinition error = new DataDefinition(DataType.ERROR, null, "not_found",
                Collections.<String, DataDefinition>emptyMap());
        return new Info(input, output, Arrays.asList(error));
    }

    @Test
    public void infoConvertsToDataValueAndBack() {
        Info info = info();
        StructValue value = info._getDataValue();
        assertEquals(OperationDefinitions.info.getName(), value.getName());
        // Fields keep their declared order.
        assertEquals(Arrays.asList("input_definition", "output_definition", "error_definitions"),
                Arrays.asList(value.getFieldNames().toArray()));
        StructValue input = (StructValue) value.getField("input_definition");
        assertEquals(new StringValue("STRUCTURE"), input.getField("type"));
        assertEquals(new OptionalValue(new StringValue("input")), input.getField("name"));
        // A null member becomes an empty OptionalValue.
        assertEquals(new OptionalValue(), input.getField("element_definition"));
        // The fields map is written as an optional list of key/value structures.
        ListValue entries = (ListValue) ((OptionalValue) input.getField("fields")).getValue();
        assertEquals(new StringValue("service_id"),
                ((StructValue) entries.getList().get(0)).getField("key"));
        // BindingsUtil gives the same structure as the binding's own _getDataValue.
        assertEquals(value, BindingsUtil.toDataValue(info, OperationDefinitions.info));

        // The round trip yields an equal object with the same hash and text.
        Info back = (Info) converter.convertToJava(value, OperationDefinitions.info);
        assertEquals(info, back);
        assertEquals(info.hashCode(), back.hashCode());
        assertEquals(info.toString(), back.toString());
        // Nested enum values come back as the shared constant, not a copy.
        assertSame(DataType.STRING, back.getOutputDefinition().getElementDefinition()
                .getElementDefinition().getType());
        // Equality looks into list elements, so renaming one error definition makes the objects
        // unequal.
        back.getErrorDefinitions().get(0).setName("other");
        assertFalse(info.equals(back));
        assertTrue(info.toString().contains("not_found"));
    }

    @Test
    public void validateRefusesMissingRequiredFieldByName() {
        // The complete info validates without throwing.
        info()._validate();
        Info noInput = info();
        noInput.setInputDefinition(null);
        // The message names the missing field whether it sits at the top level, in a nested
        // structure, in a list element or in a map value.
        assertRefused(noInput, "input_definition");
        Info nestedMissing = info();
        nestedMissing.getInputDefinition().setType(null);
        assertRefused(nestedMissing, "type");
        Info listItemMissing = info();
        listItemMissing.getErrorDefinitions().get(0).setType(null);
        assertRefused(listItemMissing, "type");
        Info mapValueMissing = info();
        mapValueMissing.getInputDefinition().getFields().get("service_id").setType(null);
        assertRefused(mapValueMissing, "type");
    }

    private static void assertRefused(Info info, String field) {
        try {
            info._validate();
            fail();
        } catch (BindingsException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("missing the field " + field));
        }
    }

    @Test
    public void dynamicFields() {
        DataDefinition definition = string();
        try {
            // A declared field name cannot be set as a dynamic field.
            definition._setDynamicField("name", new StringValue("x"));
            fail();
        } catch (BindingsException expected) {
        }
        try {
            // Reading a dynamic field that was never set throws.
            definition._getDynamicField("extra");
            fail();
        } catch (BindingsException expected) {
        }
        // A set dynamic field appears in the structure value and in the dynamic field names.
        definition._setDynamicField("extra", new IntegerValue(1));
        assertEquals(new IntegerValue(1), definition._getDataValue().getField("extra"));
        assertEquals(Collections.singleton("extra"), definition._getDynamicFieldNames());

        StructValue value = string()._getDataValue();
        // An undeclared field on the incoming value is kept as a dynamic field after conversion.
        value.setField("more", new StringValue("kept"));
        DataDefinition read = (DataDefinition) converter.convertToJava(value,
                OperationDefinitions.dataDefinition);
        assertEquals(new StringValue("kept"), read._getDynamicField("more"));
        assertEquals(DataType.STRING, read.getType());
    }

    @Test
    public void openEnumeration() throws Exception {
        assertSame(DataType.LIST, DataType.valueOf("LIST"));
        // An unknown name yields an instance marked unknown that keeps the name; since values()
        // still reports 15, such instances are not added to the known constants, of which BINARY
        // is first.
        DataType unknown = DataType.valueOf("FUTURE");
        assertTrue(unknown.isUnknown());
        assertEquals("FUTURE", unknown.name());
        assertFalse(DataType.LIST.isUnknown());
        assertEquals(15, DataType.values().length);
        assertSame(DataType.BINARY, DataType.values()[0]);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Java serialization resolves back to the same constant instance.
        new ObjectOutputStream(bytes).writeObject(DataType.STRUCTURE_REF);
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
                .readObject();
        assertSame(DataType.STRUCTURE_REF, read);
    }

    @Test
    public void typeNameAndConversionToAnotherStructure() {
        DataDefinition definition = info().getInputDefinition();
        // DataDefinition and SameFields carry different canonical type names.
        assertTrue(definition._hasTypeNameOf(DataDefinition.class));
        assertFalse(definition._hasTypeNameOf(SameFields.class));
        // _convertTo fills the target through its setters by matching field names.
        SameFields converted = definition._convertTo(SameFields.class);
        assertEquals("input", converted.name);
        assertEquals(DataType.STRUCTURE, converted.type);
        assertEquals(string(), converted.fields.get("service_id"));
    }

    @Test
    public void converterRules() {
        OptionalType optionalString = new OptionalType(new StringType());
        // An optional type accepts a bare value, and both VoidValue and null convert to null.
        assertEquals("plain", converter.convertToJava(new StringValue("plain"), optionalString));
        assertNull(converter.convertToJava(VoidValue.getInstance(), optionalString));
        assertNull(converter.convertToJava(null, optionalString));

        MapType map = new MapType(new StringType(), new StringType());
        Map<String, String> original = new LinkedHashMap<String, String>();
        original.put("b", "2");
        original.put("a", "1");
        // A map becomes a list of key/value structures in the map's iteration order, so "b" comes
        // first.
        DataValue entries = converter.convertToVapi(original, map);
        StructValue first = (StructValue) ((ListValue) entries).getList().get(0);
        assertEquals(new StringValue("b"), first.getField("key"));
        assertEquals(new StringValue("2"), first.getField("value"));
        assertEquals(original, converter.convertToJava(entries, map));

        try {
            // Converting the wrong kind of value throws, naming the target structure or, for a
            // map, MapType.
            converter.convertToJava(new IntegerValue(1), OperationDefinitions.info);
            fail();
        } catch (BindingsException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(OperationDefinitions.info.getName()));
        }
        try {
            converter.convertToJava(new StringValue("x"), map);
            fail();
        } catch (BindingsException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("MapType"));
        }
    }

    /** Another structure binding with the fields of a data definition. */
    public static final class SameFields implements Structure {
        /**
         * Package-private so the test can read the fields the converter set.
         */
        DataType type;
        String name;
        Map<String, DataDefinition> fields;

        /**
         * Declares the same field names and types as a data definition under the type name
         * test.same_fields, so a definition can be converted into this class.
         */
        public static StructType _getClassType() {
            Map<String, Type> declared = new LinkedHashMap<String, Type>();
            declared.put("type", new EnumType(DataType.class));
            declared.put("element_definition", new OptionalType(OperationDefinitions.dataDefinition));
            declared.put("name", new OptionalType(new StringType()));
            declared.put("fields", new OptionalType(
                    new MapType(new StringType(), OperationDefinitions.dataDefinition)));
            return new StructType("test.same_fields", declared, SameFields.class);
        }

        public static String _getCanonicalTypeName() {
            return "test.same_fields";
        }

        public void setType(DataType type) {
            this.type = type;
        }

        /**
         * The element definition is accepted and discarded; the test checks only type, name and
         * fields.
         */
        public void setElementDefinition(DataDefinition element) {
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setFields(Map<String, DataDefinition> fields) {
            this.fields = fields;
        }

        /**
         * The remaining structure methods are not used by these tests, and each throws
         * UnsupportedOperationException.
         */
        public boolean _hasTypeNameOf(Class<? extends Structure> clazz) {
            throw new UnsupportedOperationException();
        }

        public <T extends Structure> T _convertTo(Class<T> clazz) {
            throw new UnsupportedOperationException();
        }

        public void _setDynamicField(String fieldName, DataValue fieldValue) {
            throw new UnsupportedOperationException();
        }

        public DataValue _getDynamicField(String fieldName) {
            throw new UnsupportedOperationException();
        }

        public Set<String> _getDynamicFieldNames() {
            throw new UnsupportedOperationException();
        }

        public String _getCanonicalName() {
            return _getCanonicalTypeName();
        }
    }
}

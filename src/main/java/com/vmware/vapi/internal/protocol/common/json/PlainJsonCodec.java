/*
 * Converts vAPI data values to and from untagged JSON trees, and trees to and from bytes, with one
 * shared Jackson ObjectMapper. toJson recurses by value type and toDataValue by node kind. Plain
 * JSON lacks type tags, so a round trip loses them: an optional becomes its value or void, a
 * secret or blob becomes a string, and every structure is renamed to STRUCTURE_NAME. write and
 * read handle the byte form.
 */
package com.vmware.vapi.internal.protocol.common.json;

import com.vmware.vapi.data.BlobValue;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Data values as plain JSON, as REST carries them: a structure is an object of its fields (unset
 * optionals left out), an optional is its value, a list an array, string and secret are strings,
 * a blob is Base64 text, void is null. Read back, an object is a structure, an array a list, a
 * whole number an integer, another number a double and null void.
 */
public final class PlainJsonCodec {
    /** The name of a structure read from plain JSON, which carries none. */
    public static final String STRUCTURE_NAME = "object";
    /**
     * A configured ObjectMapper is thread-safe, so one instance serves all static calls.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private PlainJsonCodec() {
    }

    public static JsonNode toJson(DataValue value) {
        switch (value.getType()) {
        case VOID:
            return NODES.nullNode();
        case BOOLEAN:
            return NODES.booleanNode(((BooleanValue) value).getValue());
        case INTEGER:
            return NODES.numberNode(((IntegerValue) value).getValue());
        case DOUBLE:
            return NODES.numberNode(((DoubleValue) value).getValue());
        case STRING:
            return NODES.textNode(((StringValue) value).getValue());
        case SECRET:
            return NODES.textNode(new String(((SecretValue) value).getValue()));
        case BLOB:
            // Jackson writes a binary node as Base64 text.
            return NODES.binaryNode(((BlobValue) value).getValue());
        case OPTIONAL:
            OptionalValue optional = (OptionalValue) value;
            // An unset optional becomes JSON null only at top level or inside a list; inside a
            // structure it is dropped before reaching here.
            return optional.isSet() ? toJson(optional.getValue()) : NODES.nullNode();
        case LIST:
            ArrayNode array = NODES.arrayNode();
            for (DataValue element : ((ListValue) value).getList()) {
                array.add(toJson(element));
            }
            return array;
        // Every other type, including any error or structure type, is cast to StructValue, so it
        // must be one.
        default:
            ObjectNode object = NODES.objectNode();
            for (Map.Entry<String, DataValue> field : ((StructValue) value).getFields().entrySet()) {
                DataValue fieldValue = field.getValue();
                // Example: fields a (unset optional) and b (integer 1) give {"b":1}; a void field
                // that is not optional is still written, as null.
                if (!(fieldValue instanceof OptionalValue) || ((OptionalValue) fieldValue).isSet()) {
                    object.put(field.getKey(), toJson(fieldValue));
                }
            }
            return object;
        }
    }

    public static DataValue toDataValue(JsonNode node) {
        // Both a missing node, as get returns for an absent field, and JSON null give void.
        if (node == null || node.isNull()) {
            return VoidValue.getInstance();
        } else if (node.isObject()) {
            StructValue struct = new StructValue(STRUCTURE_NAME);
            for (Iterator<Map.Entry<String, JsonNode>> fields = node.getFields(); fields.hasNext();) {
                Map.Entry<String, JsonNode> field = fields.next();
                struct.setField(field.getKey(), toDataValue(field.getValue()));
            }
            return struct;
        } else if (node.isArray()) {
            ListValue list = new ListValue();
            for (JsonNode element : node) {
                list.add(toDataValue(element));
            }
            return list;
        } else if (node.isIntegralNumber()) {
            // Example: 3 reads as IntegerValue 3, while 3.0 fails this check and becomes
            // DoubleValue 3.0.
            return new IntegerValue(node.getLongValue());
        } else if (node.isNumber()) {
            return new DoubleValue(node.getDoubleValue());
        } else if (node.isBoolean()) {
            return node.getBooleanValue() ? BooleanValue.TRUE : BooleanValue.FALSE;
        }
        // The remaining nodes are read as text, so Base64 blob text comes back as a plain string.
        return new StringValue(node.getTextValue());
    }

    public static byte[] write(JsonNode node) throws IOException {
        return MAPPER.writeValueAsBytes(node);
    }

    public static JsonNode read(InputStream input) throws IOException {
        return MAPPER.readTree(input);
    }
}

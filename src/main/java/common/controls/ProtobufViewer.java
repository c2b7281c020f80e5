package common.controls;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.util.List;
import java.util.stream.Stream;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a protobuf message as a tree by printing it to JSON and walking the parsed result. Field
 * names become node labels.
 */
public class ProtobufViewer extends TreeView<String>
{
    private static final Logger logger = LoggerFactory.getLogger(ProtobufViewer.class);

    /**
     * A null message throws. If printing or parsing fails, the error is only logged and the view
     * is left without a root.
     */
    public ProtobufViewer(Message protoMsg)
    {
        if (protoMsg == null)
        {
            throw new IllegalArgumentException("The parameter 'protoMsg' cannot be null.");
        }

        String json;

        try
        {
            // JsonFormat's default printer omits fields that hold default values, so those fields
            // get no node.
            json = JsonFormat.printer().print(protoMsg);
        }
        catch (InvalidProtocolBufferException e)
        {
            logger.error("There was a problem formatting the provided protobuf message as JSON", e);
            return;
        }

        JSONObject jsonObj;

        try
        {
            JSONParser jsonParser = new JSONParser();
            // json-simple yields Long for integral numbers, Double for other numbers and null for
            // JSON null. A null value reaches the dispatcher and throws.
            jsonObj = (JSONObject) jsonParser.parse(json);
        }
        catch (ParseException e)
        {
            logger.error("There was a problem parsing the formatted JSON into a JSONObject.", e);
            return;
        }

        TreeItem<String> rootNode = createTreeNode(protoMsg.getClass().getSimpleName(), jsonObj);

        this.setRoot(rootNode);
        // The root, named after the message class, is hidden so that top-level fields show as
        // rows.
        this.setShowRoot(false);

        // Expand the first child that has children of its own.
        for (TreeItem<String> child : rootNode.getChildren())
        {
            // Empty objects and arrays also have no children, so they are skipped here.
            if (!child.getChildren().isEmpty())
            {
                child.setExpanded(true);
                break;
            }
        }
    }

    /**
     * Creates a TreeItem based on the runtime type of the value and dispatches
     * to the matching overload.
     * 
     * @param name the name of this node.
     * @param value the value representing this node.
     * @return the TreeItem created from the given name and value.
     * @throws UnsupportedOperationException if there is no way to construct the given from
     *   the value.
     */
    private TreeItem<String> createTreeNode(String name, Object value) throws UnsupportedOperationException
    {
        // Each branch casts so that overload resolution picks the typed method. Calling with the
        // uncast Object would recurse into this method forever.
        if (value instanceof Integer)
        {
            return createTreeNode(name, (Integer) value);
        }
        else if (value instanceof Long)
        {
            return createTreeNode(name, (Long) value);
        }
        else if (value instanceof Float)
        {
            return createTreeNode(name, (Float) value);
        }
        else if (value instanceof Double)
        {
            return createTreeNode(name, (Double) value);
        }
        else if (value instanceof Boolean)
        {
            return createTreeNode(name, (Boolean) value);
        }
        else if (value instanceof String)
        {
            return createTreeNode(name, (String) value);
        }
        else if (value instanceof JSONArray)
        {
            return createTreeNode(name, (JSONArray) value);
        }
        else if (value instanceof JSONObject)
        {
            return createTreeNode(name, (JSONObject) value);
        }

        // The constructor does not catch this, so an unexpected type aborts construction.
        throw new UnsupportedOperationException(new StringBuilder()
                .append("There is no way to construct a TreeItem for type: ")
                .append(value != null ? value.getClass() : null)
                .toString());
    }

    /**
     * Creates a TreeItem based on type and constructs the appropriate nodes.
     * 
     * @param name the name of this node.
     * @param jsonObject the JSONObject representing this node.
     * @return the TreeItem created from the given name and JSONObject.
     * @throws UnsupportedOperationException if there is no way to construct the given from
     *   the JSONObject.
     */
    private TreeItem<String> createTreeNode(String name, JSONObject jsonObject)
    {
        TreeItem<String> toRet = new TreeItem<>(name);
        List<TreeItem<String>> children = toRet.getChildren();

        // JSONObject is a HashMap, so children follow hash order rather than field order.
        Stream<?> keyStream = jsonObject.keySet().stream();
        keyStream.map(String.class::cast).forEach(key ->
        {
            Object value = jsonObject.get(key);
            TreeItem<String> child = createTreeNode(key, value);
            children.add(child);
        });

        return toRet;
    }

    /**
     * Creates a TreeItem based on type and constructs the appropriate nodes.
     * 
     * @param name the name of this node.
     * @param value the JSONArray representing this node.
     * @return the TreeItem created from the given name and JSONArray.
     * @throws UnsupportedOperationException if there is no way to construct the given from
     *   the JSONArray.
     */
    private TreeItem<String> createTreeNode(String name, JSONArray value)
    {
        TreeItem<String> toRet = new TreeItem<>(name);

        List<TreeItem<String>> children = toRet.getChildren();
        for (int i = 0; i < value.size(); i++)
        {
            // Array elements are labelled by their index: "0", "1", and so on.
            TreeItem<String> child = createTreeNode(Integer.toString(i), value.get(i));
            children.add(child);
        }

        return toRet;
    }

    // Easy access to transform the various Object types to TreeItem formats.
    private TreeItem<String> createTreeNode(String name, Integer value)
    {
        // Leaves read like JSON pairs. For example, name count and value 3 give "count": 3.
        return new TreeItem<>("\"" + name + "\": " + value);
    }

    private TreeItem<String> createTreeNode(String name, Long value)
    {
        return new TreeItem<>("\"" + name + "\": " + value);
    }

    private TreeItem<String> createTreeNode(String name, Float value)
    {
        return new TreeItem<>("\"" + name + "\": " + value);
    }

    private TreeItem<String> createTreeNode(String name, Double value)
    {
        return new TreeItem<>("\"" + name + "\": " + value);
    }

    private TreeItem<String> createTreeNode(String name, Boolean value)
    {
        return new TreeItem<>("\"" + name + "\": " + value);
    }

    private TreeItem<String> createTreeNode(String name, String value)
    {
        // String values are wrapped in quotes without escaping.
        return new TreeItem<>("\"" + name + "\": \"" + value + "\"");
    }
}

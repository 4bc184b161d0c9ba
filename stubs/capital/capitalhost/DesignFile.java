/*
 * Stand-in for the Capital host: the open design, read from a JSON design file. Each object is a
 * java.lang.reflect.Proxy over the API interface that the file names.
 */
package capitalhost;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mentor.chs.api.IXConnectivity;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.IXWriteableObject;
import com.mentor.chs.plugin.IXAttributeSetter;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A design file:
 * <pre>
 * { "design": "D1", "project": "P1", "selected": ["C1"],
 *   "objects": [ { "id": "C1", "type": "IXComponent", "readOnly": false,
 *                  "attributes": {"Name": "ECU"}, "properties": {"TC_ID": "TC-1"},
 *                  "functions": ["F1"], "device": "D7" }, ... ] }
 * </pre>
 * Every other key of an object is a member read through its getter ({@code functions} answers
 * {@code getFunctions()}): a list of ids for a set, one id for a single object. A member that is
 * left out answers an empty set or null. A design answers {@code getConnectivity()} with its own
 * members.
 */
public final class DesignFile {

    private static final String[] API_PACKAGES = {
        "com.mentor.chs.api.", "com.mentor.chs.api.capture.", "com.mentor.chs.api.define."
    };

    private final Map<String, Object> objects = new LinkedHashMap<>();
    private final JsonNode root;

    private DesignFile(JsonNode root) {
        this.root = root;
        for (JsonNode node : root.path("objects")) {
            Element element = new Element(node);
            List<Class<?>> types = new ArrayList<>(List.of(apiType(node.path("type").asText())));
            if (!node.path("readOnly").asBoolean(false)) {
                types.add(IXWriteableObject.class);
            }
            objects.put(element.id, Proxy.newProxyInstance(DesignFile.class.getClassLoader(),
                    types.toArray(new Class<?>[0]), element));
        }
    }

    public static DesignFile load(Path file) throws IOException {
        return new DesignFile(new ObjectMapper().readTree(file.toFile()));
    }

    /** The object with this id, or null when the id is null. */
    public Object object(String id) {
        if (id == null) {
            return null;
        }
        Object o = objects.get(id);
        if (o == null) {
            throw new IllegalArgumentException("Design file names unknown object '" + id + "'");
        }
        return o;
    }

    /** The value of a top-level key ("design", "project"), or null. */
    public Object top(String key) {
        JsonNode id = root.get(key);
        return id == null || id.isNull() ? null : object(id.asText());
    }

    public List<Object> selected() {
        List<Object> out = new ArrayList<>();
        for (JsonNode id : root.path("selected")) {
            out.add(object(id.asText()));
        }
        return out;
    }

    private static Class<?> apiType(String name) {
        for (String pkg : API_PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("Unknown API type '" + name + "'");
    }

    private record Value(String getName, String getValue) implements IXValue {
    }

    /** One object of the file: its maps and member references. */
    private final class Element implements InvocationHandler {
        final String id;
        final JsonNode node;
        final Map<String, String> attributes;
        final Map<String, String> properties;

        Element(JsonNode node) {
            this.node = node;
            this.id = node.path("id").asText();
            this.attributes = strings(node.path("attributes"));
            this.properties = strings(node.path("properties"));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getID": return id;
                case "getAttribute": return attributes.get((String) args[0]);
                case "getProperty": return properties.get((String) args[0]);
                case "getAttributes": return values(attributes);
                case "getProperties": return values(properties);
                case "getAttributeSetter": return setter();
                case "getConnectivity":
                    return Proxy.newProxyInstance(DesignFile.class.getClassLoader(),
                            new Class<?>[] {IXConnectivity.class}, this);
                case "toString": return id;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default: return member(method);
            }
        }

        private Object member(Method method) {
            String name = method.getName();
            if (!name.startsWith("get") || name.length() < 4) {
                throw new UnsupportedOperationException(name + " is not served by the stand-in host");
            }
            JsonNode ref = node.get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
            if (Set.class.isAssignableFrom(method.getReturnType())) {
                Set<Object> set = new LinkedHashSet<>();
                if (ref != null) {
                    for (JsonNode id : ref) {
                        set.add(object(id.asText()));
                    }
                }
                return set;
            }
            return ref == null || ref.isNull() ? null : object(ref.asText());
        }

        private IXAttributeSetter setter() {
            return new IXAttributeSetter() {
                @Override
                public void addProperty(String key, String value) {
                    properties.put(key, value);
                    System.out.println(id + ": property " + key + " = " + value);
                }

                @Override
                public void addAttribute(String key, String value) {
                    attributes.put(key, value);
                    System.out.println(id + ": attribute " + key + " = " + value);
                }
            };
        }
    }

    private static Map<String, String> strings(JsonNode map) {
        Map<String, String> out = new LinkedHashMap<>();
        map.fields().forEachRemaining(e -> out.put(e.getKey(), e.getValue().asText()));
        return out;
    }

    private static Set<IXValue> values(Map<String, String> map) {
        Set<IXValue> out = new LinkedHashSet<>();
        map.forEach((k, v) -> out.add(new Value(k, v)));
        return out;
    }
}

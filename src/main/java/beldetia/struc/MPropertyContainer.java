package beldetia.struc;

import java.util.HashMap;
import java.util.Map;

/**
 * Named string properties, such as the display and export options.
 *
 */
public class MPropertyContainer {

    private final Map<String, String> properties = new HashMap<>();

    public void setProperty(String name, String value) {

        // Setting the same name again replaces the value. A null value reads back as unset.
        properties.put(name, value);
    }

    /** Returns the property's value, or <tt>null</tt> if it is not set. */
    public String getProperty(String name) {

        return properties.get(name);
    }
}

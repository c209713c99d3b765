// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/** A bag of named properties: the base of every object the payment server returns. */
public class PSObject {
    /** The object's type name, returned by getName(). */
    protected String objectName;
    private final Map<String, PSProperty> properties = new LinkedHashMap<>();
    final Vector<PSCassetteConfigObject> cassetteObjects = new Vector<>();

    public PSObject() {
        objectName = getClass().getSimpleName();
    }

    /** The property with this name, or null. Subclasses may override; every other read goes through it. */
    public PSProperty getProperty(String id) {
        synchronized (properties) {
            return properties.get(id);
        }
    }

    /** Adds the property, replacing one of the same name. A null property is ignored. */
    public void setProperty(PSProperty property) {
        if (property == null) return;
        synchronized (properties) {
            properties.put(property.name(), property);
        }
    }

    public Object getPropertyValue(String id) {
        PSProperty p = getProperty(id);
        return p == null ? null : p.getValue();
    }

    public Enumeration getProperties() {
        synchronized (properties) {
            return new Vector<>(properties.values()).elements();
        }
    }

    /** The cassette configuration objects that belong to this object. */
    public Enumeration getCassetteObjects() {
        return new Vector<>(cassetteObjects).elements();
    }

    public String getName() {
        return objectName;
    }

    // Typed reads for the getters of the subclasses; they go through getPropertyValue.
    String stringValue(String id) {
        Object v = getPropertyValue(id);
        return v == null ? null : v.toString();
    }

    Integer integerValue(String id) {
        Object v = getPropertyValue(id);
        if (v == null || v instanceof Integer) return (Integer) v;
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return Integer.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    int intValue(String id) {
        Integer i = integerValue(id);
        return i == null ? 0 : i;
    }

    boolean booleanValue(String id) {
        Object v = getPropertyValue(id);
        if (v instanceof Boolean) return (Boolean) v;
        return v != null && (v.toString().equals("1") || v.toString().equalsIgnoreCase("true"));
    }
}

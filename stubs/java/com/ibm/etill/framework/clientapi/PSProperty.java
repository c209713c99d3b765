// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

/** One named value of a PSObject, with optional display hints. */
public class PSProperty {
    /** Display types; getDisplayType returns these very instances (or null when unset). */
    public static final Integer READWRITE = Integer.valueOf(0);
    public static final Integer READONLY = Integer.valueOf(2);
    public static final Integer HIDDEN = Integer.valueOf(3);
    /** Display modes; getDisplayMode returns 0 when unset. */
    public static final int BASIC = 1;
    public static final int ADVANCED = 2;
    public static final int BOTH = 3;

    private final String name;
    private final Object value;
    private final Integer displayType;

    public PSProperty(String name, Object value) {
        this(name, value, null);
    }

    /** displayType is "readwrite", "readonly" or "hidden" (any case); anything else leaves it unset. */
    public PSProperty(String name, Object value, String displayType) {
        this.name = name;
        this.value = value;
        String t = displayType == null ? "" : displayType.trim().toLowerCase();
        this.displayType = t.equals("hidden") ? HIDDEN : t.equals("readonly") ? READONLY
                : t.equals("readwrite") ? READWRITE : null;
    }

    String name() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public Integer getDisplayType() {
        return displayType;
    }

    public int getDisplayMode() {
        return 0;
    }

    public Integer getDisplayLength() {
        return null;
    }

    public String getDisplayName() {
        return null;
    }

    public Boolean getRequired() {
        return null;
    }

    public String getDisplayDescription() {
        return null;
    }

    public String toString() {
        return name + "=" + value;
    }
}

// Stand-in for the xuanwu jiyan SDK's operator enum.
package com.xuanwu.jiyansdk.utils;

public enum OperatorType {
    CMCC("mobile"), CUCC("unicom"), CTCC("telecom"), UNKNOWN("unknown");

    private final String name;

    OperatorType(String name) {
        this.name = name;
    }

    public static String getString(OperatorType type) {
        return type == null ? UNKNOWN.name : type.name;
    }

    public static OperatorType getOperatorType(String name) {
        for (OperatorType t : values()) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return UNKNOWN;
    }
}

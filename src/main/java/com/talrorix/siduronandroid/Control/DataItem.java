/*
 * A mutable row model: the label is fixed at construction and the value is overwritten in place,
 * with no notification, so whatever shows the row must redraw it after setValue.
 */
package com.talrorix.siduronandroid.Control;

/**
 * A label and a text value shown as one row of CompassView's list; the value changes as readings
 * arrive.
 */
public class DataItem {
    private final String label;
    private String value;

    public DataItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

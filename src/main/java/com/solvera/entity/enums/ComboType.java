/*
 * Kinds of combo, stored by name in Combo.type.
 */
package com.solvera.entity.enums;

public enum ComboType {
    FIXED, CUSTOM
}

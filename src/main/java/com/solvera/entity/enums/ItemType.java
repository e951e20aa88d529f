/*
 * Kinds of purchasable item; OrderItem and ComboItem pair one with an id.
 */
package com.solvera.entity.enums;

public enum ItemType {
    GAME, DEVICE, SNACK, TIMESLOT, COMBO
}

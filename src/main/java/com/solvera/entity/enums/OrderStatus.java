/*
 * Order states; PAID is the only status an order can carry.
 */
package com.solvera.entity.enums;

public enum OrderStatus {
    PAID
}

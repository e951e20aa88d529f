/*
 * Account roles; MEMBER unlocks member-only purchases and member prices.
 */
package com.solvera.entity.enums;

public enum Role {
    USER, MEMBER, ADMIN
}

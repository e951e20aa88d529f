/*
 * Lifecycle of a recharge request; the tests approve or reject only PENDING ones.
 */
package com.solvera.entity.enums;

public enum RechargeStatus {
    PENDING, APPROVED, REJECTED
}

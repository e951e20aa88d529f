/*
 * Direction of a logged balance change: spending money or adding it.
 */
package com.solvera.entity.enums;

public enum TxType {
    CONSUME, RECHARGE
}

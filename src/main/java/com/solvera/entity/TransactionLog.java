/*
 * JPA entity for one balance movement of a user; amount is signed, negative for CONSUME and
 * positive for RECHARGE, as the wallet tests check.
 */
package com.solvera.entity;

import com.solvera.entity.enums.TxType;

import jakarta.persistence.*;

import java.math.BigDecimal;

import lombok.Data;

@Data
@Entity
public class TransactionLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private User user;
    @Enumerated(EnumType.STRING)
    private TxType type;
    private BigDecimal amount;
    private String remark;
}

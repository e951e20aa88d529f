/*
 * JPA entity for an account's role, money balance and points, both starting at zero.
 */
package com.solvera.entity;

import com.solvera.entity.enums.Role;

import jakarta.persistence.*;

import java.math.BigDecimal;

import lombok.Data;

@Data
@Entity
@Table(name = "users")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    private Role role;
    private BigDecimal balance = BigDecimal.ZERO;
    private Integer points = 0;

    /**
     * Optimistic lock: every update checks and raises this, so a write based on an older version
     * fails.
     */
    @Version
    private Long version;
}

/*
 * JPA entity for a bundle of items sold together, whose contents are ComboItem rows pointing back
 * to it.
 */
package com.solvera.entity;

import com.solvera.entity.enums.ComboType;

import jakarta.persistence.*;

import java.math.BigDecimal;

import lombok.Data;

@Data
@Entity
public class Combo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;
    @Enumerated(EnumType.STRING)
    private ComboType type;
    /**
     * Multiplier on the summed item prices, so 0.85 charges 85% of the sum.
     */
    private BigDecimal discountRate;
    private Boolean isActive;
}

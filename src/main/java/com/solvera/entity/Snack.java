/*
 * JPA entity for a snack with a regular price and a member price.
 */
package com.solvera.entity;

import jakarta.persistence.*;

import java.math.BigDecimal;

import lombok.Data;

@Data
@Entity
public class Snack {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private BigDecimal price;
    private BigDecimal memberPrice;
}

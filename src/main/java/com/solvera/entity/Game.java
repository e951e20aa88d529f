/*
 * JPA entity for a game; memberPrice may be null, which the tests price as zero.
 */
package com.solvera.entity;

import jakarta.persistence.*;

import java.math.BigDecimal;

import lombok.Data;

@Data
@Entity
public class Game {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;
    private BigDecimal memberPrice;
}

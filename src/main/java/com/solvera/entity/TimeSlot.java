/*
 * JPA entity for a bookable block of play time: its length in minutes, a base price and a member
 * price.
 */
package com.solvera.entity;

import jakarta.persistence.*;

import java.math.BigDecimal;

import lombok.Data;

@Data
@Entity
public class TimeSlot {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private BigDecimal basePrice;
    private BigDecimal memberPrice;
    private Integer durationMinutes;
}

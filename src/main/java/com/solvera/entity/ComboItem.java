/*
 * One line of a combo: which item, how many, and the unit price recorded when the line was added.
 */
package com.solvera.entity;

import com.solvera.entity.enums.ItemType;

import jakarta.persistence.*;

import java.math.BigDecimal;

import lombok.Data;

@Data
@Entity
public class ComboItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Combo combo;
    @Enumerated(EnumType.STRING)
    private ItemType itemType;
    /**
     * Names a Game, Device, Snack, TimeSlot or Combo id according to itemType; it is a plain
     * column with no mapped relation.
     */
    private Long itemId;
    private Integer quantity;
    /**
     * Stored copy of the price that combo totals are summed from.
     */
    private BigDecimal unitPriceAtCreation;
}

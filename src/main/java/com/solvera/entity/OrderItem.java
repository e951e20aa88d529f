/*
 * One line of an order, naming its item by type and id; startTime and endTime bound the play
 * window on TIMESLOT lines, where the tests expect duration × quantity minutes.
 */
package com.solvera.entity;

import com.solvera.entity.enums.ItemType;

import jakarta.persistence.*;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
public class OrderItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Order order;
    @Enumerated(EnumType.STRING)
    private ItemType itemType;
    private Long itemId;
    private Integer quantity;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
}

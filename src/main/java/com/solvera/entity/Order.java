/*
 * JPA entity for one user's purchase, whose lines are OrderItem rows that reference it.
 */
package com.solvera.entity;

import com.solvera.entity.enums.OrderStatus;

import jakarta.persistence.*;

import java.math.BigDecimal;

import lombok.Data;

@Data
@Entity
@Table(name = "orders")
public class Order {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private User user;
    private BigDecimal totalAmount;
    @Enumerated(EnumType.STRING)
    private OrderStatus status;
}

/*
 * Spring Data access for order lines; findByOrderId returns every line of one order.
 */
package com.solvera.repository;

import com.solvera.entity.OrderItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrderItemRepository extends JpaRepository<OrderItem, Long> {

    List<OrderItem> findByOrderId(Long orderId);
}

/*
 * Spring Data access for orders; the derived query filters on the owning user's id and on a
 * status.
 */
package com.solvera.repository;

import com.solvera.entity.Order;
import com.solvera.entity.enums.OrderStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrderRepository extends JpaRepository<Order, Long> {

    List<Order> findByUserIdAndStatus(Long userId, OrderStatus status);
}

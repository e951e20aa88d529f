/*
 * Spring Data CRUD access for TimeSlot rows.
 */
package com.solvera.repository;

import com.solvera.entity.TimeSlot;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TimeSlotRepository extends JpaRepository<TimeSlot, Long> {}

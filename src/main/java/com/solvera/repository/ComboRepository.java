/*
 * Spring Data access for combos, including a query for active ones only.
 */
package com.solvera.repository;

import com.solvera.entity.Combo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ComboRepository extends JpaRepository<Combo, Long> {

    List<Combo> findByIsActiveTrue();
}

/*
 * Spring Data CRUD access for Snack rows.
 */
package com.solvera.repository;

import com.solvera.entity.Snack;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SnackRepository extends JpaRepository<Snack, Long> {}

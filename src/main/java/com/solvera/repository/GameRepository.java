/*
 * Spring Data CRUD access for Game rows.
 */
package com.solvera.repository;

import com.solvera.entity.Game;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GameRepository extends JpaRepository<Game, Long> {}

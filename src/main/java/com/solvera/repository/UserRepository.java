/*
 * Spring Data CRUD access for User rows.
 */
package com.solvera.repository;

import com.solvera.entity.User;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, Long> {}

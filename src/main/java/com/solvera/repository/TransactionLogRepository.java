/*
 * Spring Data CRUD access for TransactionLog rows.
 */
package com.solvera.repository;

import com.solvera.entity.TransactionLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TransactionLogRepository extends JpaRepository<TransactionLog, Long> {}

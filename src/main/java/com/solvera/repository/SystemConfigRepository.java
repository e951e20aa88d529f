/*
 * Spring Data access for settings looked up by key; an absent key gives an empty Optional.
 */
package com.solvera.repository;

import com.solvera.entity.SystemConfig;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SystemConfigRepository extends JpaRepository<SystemConfig, Long> {

    Optional<SystemConfig> findByConfigKey(String configKey);
}

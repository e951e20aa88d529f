/*
 * Spring Data CRUD access for Device rows.
 */
package com.solvera.repository;

import com.solvera.entity.Device;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DeviceRepository extends JpaRepository<Device, Long> {}

/*
 * JPA entity for one key-value setting row.
 */
package com.solvera.entity;

import jakarta.persistence.*;

import lombok.Data;

@Data
@Entity
public class SystemConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String configKey;
    /**
     * Mapped to config_value because VALUE is reserved in some databases.
     */
    @Column(name = "config_value")
    private String value;
}

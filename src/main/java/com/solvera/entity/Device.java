/*
 * JPA entity for a device, holding only its generated id.
 */
package com.solvera.entity;

import jakarta.persistence.*;

import lombok.Data;

@Data
@Entity
public class Device {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}

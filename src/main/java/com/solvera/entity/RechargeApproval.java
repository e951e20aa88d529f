/*
 * JPA entity for a user's request to add money, which stays PENDING until an approval or rejection
 * settles it.
 */
package com.solvera.entity;

import com.solvera.entity.enums.RechargeStatus;

import jakarta.persistence.*;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;

@Data
@Entity
public class RechargeApproval {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private User user;
    private BigDecimal amount;
    /**
     * Compared with the code given on approval; a mismatch or null fails with AUTH_CODE_ERROR.
     */
    private String authCode;
    @Enumerated(EnumType.STRING)
    private RechargeStatus status;
    /**
     * Hibernate fills this when the row is first persisted; the paged listing sorts on it newest
     * first.
     */
    @CreationTimestamp
    private LocalDateTime createdAt;
}

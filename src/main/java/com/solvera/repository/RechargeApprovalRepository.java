/*
 * Spring Data access for recharge requests: a filter by status and a paged listing newest first.
 */
package com.solvera.repository;

import com.solvera.entity.RechargeApproval;
import com.solvera.entity.enums.RechargeStatus;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface RechargeApprovalRepository extends JpaRepository<RechargeApproval, Long> {

    List<RechargeApproval> findByStatus(RechargeStatus status);

    /**
     * Sorts by createdAt descending within the page and size the Pageable gives; the returned Page
     * also carries the total row count.
     */
    Page<RechargeApproval> findAllByOrderByCreatedAtDesc(Pageable pageable);
}

/*
 * Spring Data repository for combo lines, with queries keyed by the owning combo's id.
 */
package com.solvera.repository;

import com.solvera.entity.ComboItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ComboItemRepository extends JpaRepository<ComboItem, Long> {

    List<ComboItem> findByComboId(Long comboId);

    /**
     * A derived delete loads the matching rows, removes each one and needs a running transaction.
     */
    void deleteByComboId(Long comboId);
}

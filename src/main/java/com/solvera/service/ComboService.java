/*
 * Manages combos and their line items: creating, partially updating and deleting combos, adding
 * items, and pricing a combo. addItem looks up the current price of the game, snack or time slot
 * through resolveUnitPrice and stores it on the new ComboItem. calcPrice later reads only those
 * stored item prices and the combo's discount rate, so catalog price changes made after an item
 * was added don't change the combo's price. Deleting a combo removes its items first, inside one
 * transaction.
 */
package com.solvera.service;

import com.solvera.common.BusinessException;
import com.solvera.common.ResultCode;
import com.solvera.entity.Combo;
import com.solvera.entity.ComboItem;
import com.solvera.entity.Game;
import com.solvera.entity.enums.ComboType;
import com.solvera.entity.enums.ItemType;
import com.solvera.repository.ComboItemRepository;
import com.solvera.repository.ComboRepository;
import com.solvera.repository.DeviceRepository;
import com.solvera.repository.GameRepository;
import com.solvera.repository.SnackRepository;
import com.solvera.repository.TimeSlotRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ComboService {

    private final ComboRepository comboRepository;
    private final ComboItemRepository comboItemRepository;
    private final GameRepository gameRepository;
    private final DeviceRepository deviceRepository;
    private final SnackRepository snackRepository;
    private final TimeSlotRepository timeSlotRepository;

    /**
     * Returns only combos whose active flag is true, following the Spring Data derived-query name.
     */
    public List<Combo> listActive() { return comboRepository.findByIsActiveTrue(); }
    /**
     * Throws BusinessException with NOT_FOUND instead of returning null, so update, calcPrice and
     * addItem can rely on getting a combo.
     */
    public Combo getById(Long id) {
        return comboRepository.findById(id)
                .orElseThrow(() -> new BusinessException(ResultCode.NOT_FOUND, "套餐不存在"));
    }
    public List<ComboItem> getItems(Long comboId) { return comboItemRepository.findByComboId(comboId); }

    @Transactional
    public Combo create(String name, ComboType type, BigDecimal discountRate, Boolean isActive) {
        Combo c = new Combo();
        c.setName(name);
        c.setType(type);
        // A null discount rate becomes 1, meaning no discount, because calcPrice multiplies the
        // item total by this value.
        c.setDiscountRate(discountRate == null ? BigDecimal.ONE : discountRate);
        // A null flag defaults to active; only an explicit false creates an inactive combo.
        c.setIsActive(isActive == null || isActive);
        return comboRepository.save(c);
    }

    @Transactional
    public Combo update(Long id, String name, ComboType type, BigDecimal discountRate, Boolean isActive) {
        // Partial update: each null argument leaves the stored field unchanged, so no field can be
        // cleared to null through this method.
        Combo c = getById(id);
        if (name != null) c.setName(name);
        if (type != null) c.setType(type);
        if (discountRate != null) c.setDiscountRate(discountRate);
        if (isActive != null) c.setIsActive(isActive);
        return comboRepository.save(c);
    }

    @Transactional
    public void delete(Long id) {
        // The combo's items are deleted before the combo itself, and both deletes commit or roll
        // back together under the one transaction.
        comboItemRepository.deleteByComboId(id);
        comboRepository.deleteById(id);
    }

    /** 计算套餐价格（各项创建时单价 × 数量之和 × 折扣） */
    public BigDecimal calcPrice(Long comboId) {
        // Example: items 2 × 10.00 and 1 × 5.50 sum to 25.50; with discount 0.85 that is 21.675,
        // which HALF_UP rounds to 21.68.
        List<ComboItem> items = comboItemRepository.findByComboId(comboId);
        // Throws NOT_FOUND for an unknown id even though the item query has already run; an
        // existing combo with no items prices at 0.00.
        Combo combo = getById(comboId);
        BigDecimal sum = BigDecimal.ZERO;
        for (ComboItem item : items) {
            sum = sum.add(item.getUnitPriceAtCreation().multiply(BigDecimal.valueOf(item.getQuantity())));
        }
        return sum.multiply(combo.getDiscountRate()).setScale(2, RoundingMode.HALF_UP);
    }

    @Transactional
    public ComboItem addItem(Long comboId, ItemType itemType, Long itemId, Integer quantity) {
        // A null quantity is accepted and stored as 1 below; only an explicit zero or negative
        // value is rejected, before any lookup happens.
        if (quantity != null && quantity <= 0) {
            throw new IllegalArgumentException("数量必须为正整数");
        }
        Combo combo = getById(comboId);
        // The price is fixed here, when the item is added, and calcPrice uses this stored value
        // from then on.
        BigDecimal unitPrice = resolveUnitPrice(itemType, itemId);
        ComboItem ci = new ComboItem();
        ci.setCombo(combo);
        ci.setItemType(itemType);
        ci.setItemId(itemId);
        ci.setQuantity(quantity == null ? 1 : quantity);
        ci.setUnitPriceAtCreation(unitPrice);
        return comboItemRepository.save(ci);
    }

    @Transactional
    public void removeItem(Long itemId) {
        // Takes the ComboItem's own id, not a combo id.
        comboItemRepository.deleteById(itemId);
    }

    /**
     * A null type is treated as COMBO, which prices at zero, as does DEVICE. GAME uses the member
     * price, or zero when that is null; SNACK uses price and TIMESLOT uses base price. A missing
     * record throws ITEM_NOT_FOUND.
     */
    private BigDecimal resolveUnitPrice(ItemType type, Long itemId) {
        if (type == null) type = ItemType.COMBO;
        return switch (type) {
            case GAME -> {
                Game g = gameRepository.findById(itemId)
                        .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "游戏不存在"));
                yield g.getMemberPrice() != null ? g.getMemberPrice() : BigDecimal.ZERO;
            }
            case DEVICE -> BigDecimal.ZERO;
            case SNACK -> snackRepository.findById(itemId)
                    .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "零食不存在"))
                    .getPrice();
            case TIMESLOT -> timeSlotRepository.findById(itemId)
                    .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "时长不存在"))
                    .getBasePrice();
            case COMBO -> BigDecimal.ZERO;
        };
    }
}

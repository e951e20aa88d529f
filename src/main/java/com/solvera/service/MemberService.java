/*
 * Runs member-only purchases: pricing and buying a custom bundle of games, snacks, time slots and
 * combos at member prices, and redeeming loyalty points for one item or a whole combo. Both
 * purchase paths first check the logged-in user's role. Each then saves a PAID Order and its
 * OrderItems, giving time-slot items a start at the current time and an end after their duration.
 * Custom bundles are paid from the wallet and earn points through WalletService. Redemptions
 * subtract points directly from the user row and record a zero-amount order.
 */
package com.solvera.service;

import com.solvera.common.BusinessException;
import com.solvera.common.ResultCode;
import com.solvera.common.UserContext;
import com.solvera.entity.ComboItem;
import com.solvera.entity.Order;
import com.solvera.entity.OrderItem;
import com.solvera.entity.TimeSlot;
import com.solvera.entity.User;
import com.solvera.entity.enums.ItemType;
import com.solvera.entity.enums.OrderStatus;
import com.solvera.entity.enums.Role;
import com.solvera.repository.DeviceRepository;
import com.solvera.repository.GameRepository;
import com.solvera.repository.OrderItemRepository;
import com.solvera.repository.OrderRepository;
import com.solvera.repository.SnackRepository;
import com.solvera.repository.TimeSlotRepository;
import com.solvera.repository.UserRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class MemberService {

    private final UserRepository userRepository;
    private final GameRepository gameRepository;
    private final DeviceRepository deviceRepository;
    private final SnackRepository snackRepository;
    private final TimeSlotRepository timeSlotRepository;
    private final OrderRepository orderRepository;
    private final OrderItemRepository orderItemRepository;
    private final WalletService walletService;
    private final ComboService comboService;

    /** 校验当前登录用户是会员或管理员 */
    private void checkMember() {
        // Throws NOT_FOUND when the context user id has no row, and MEMBER_ONLY for any role other
        // than MEMBER or ADMIN.
        Long userId = UserContext.getUserId();
        User user = userRepository.findById(userId)
                .orElseThrow(() -> new BusinessException(ResultCode.NOT_FOUND, "用户不存在"));
        if (user.getRole() != Role.MEMBER && user.getRole() != Role.ADMIN) {
            throw new BusinessException(ResultCode.MEMBER_ONLY);
        }
    }

    /** 计算会员自定义拼套餐价格 */
    public BigDecimal calcCustomComboPrice(List<CustomItem> items) {
        // Every quantity must be non-null and positive, and the first bad item throws. Example:
        // member prices 12.00 × 2 and 6.00 × 1 sum to 30.00, which the default rate 0.85 turns
        // into 25.50. An empty list yields 0.00.
        BigDecimal sum = BigDecimal.ZERO;
        for (CustomItem ci : items) {
            if (ci.getQuantity() == null || ci.getQuantity() <= 0) {
                throw new IllegalArgumentException("数量必须为正整数");
            }
            // A COMBO item is priced by ComboService, already including that combo's own discount,
            // and the member rate below is applied on top of it.
            BigDecimal price = resolveMemberPrice(ci.getItemType(), ci.getItemId());
            sum = sum.add(price.multiply(BigDecimal.valueOf(ci.getQuantity())));
        }
        BigDecimal discount = ConfigService.getMemberDiscountRate();
        return sum.multiply(discount).setScale(2, RoundingMode.HALF_UP);
    }

    /** 购买自定义拼套餐（扣款+积分+生成订单） */
    @Transactional
    public Order purchaseCustomCombo(List<CustomItem> items) {
        // The role check runs before any pricing or wallet call, so a non-member is rejected
        // before anything is written.
        checkMember();
        Long userId = UserContext.getUserId();

        // The price is computed from the submitted items and deducted before the order exists; the
        // order then records this same discounted total.
        BigDecimal price = calcCustomComboPrice(items);
        walletService.deduct(userId, price, "会员自定义拼套餐");

        Order order = new Order();
        // getReferenceById supplies a user reference for the order's association without loading
        // the user's fields.
        order.setUser(userRepository.getReferenceById(userId));
        order.setTotalAmount(price);
        order.setStatus(OrderStatus.PAID);
        order = orderRepository.save(order);

        LocalDateTime now = LocalDateTime.now();
        for (CustomItem ci : items) {
            OrderItem oi = new OrderItem();
            oi.setOrder(order);
            oi.setItemType(ci.getItemType());
            oi.setItemId(ci.getItemId());
            oi.setQuantity(ci.getQuantity());
            // A time-slot item starts now and ends after duration × quantity minutes; for example,
            // a 60-minute slot bought twice ends 120 minutes from now. A slot id with no row
            // leaves both times unset.
            if (ci.getItemType() == ItemType.TIMESLOT) {
                TimeSlot slot = timeSlotRepository.findById(ci.getItemId()).orElse(null);
                if (slot != null) {
                    oi.setStartTime(now);
                    oi.setEndTime(now.plusMinutes(slot.getDurationMinutes() * ci.getQuantity()));
                }
            }
            orderItemRepository.save(oi);
        }

        // 会员消费也获得积分
        walletService.awardPoints(userId, price);
        return order;
    }

    /** 积分兑换 */
    @Transactional
    public Order exchangePoints(ItemType itemType, Long itemId) {
        checkMember();
        Long userId = UserContext.getUserId();
        User user = userRepository.findById(userId)
                .orElseThrow(() -> new BusinessException(ResultCode.NOT_FOUND, "用户不存在"));

        // Example: a price of 3.25 at the default rate 100 needs 325 points, while 0.015 × 100 =
        // 1.5 rounds UP to 2, so any fraction costs a whole extra point.
        BigDecimal unitPrice = resolveExchangePrice(itemType, itemId);
        BigDecimal rate = ConfigService.getPointsExchangeRate();
        int pointsNeeded = unitPrice.multiply(rate).setScale(0, RoundingMode.UP).intValue();

        // Points are checked and subtracted on the loaded user and saved before the order is
        // created; an item priced at zero, such as a DEVICE, needs no points.
        if (user.getPoints() < pointsNeeded) {
            throw new BusinessException(ResultCode.POINTS_NOT_ENOUGH);
        }
        user.setPoints(user.getPoints() - pointsNeeded);
        userRepository.save(user);

        Order order = new Order();
        order.setUser(user);
        // The total is zero because points, not money, paid for the order; this path makes no
        // wallet deduction and awards no points.
        order.setTotalAmount(BigDecimal.ZERO);
        order.setStatus(OrderStatus.PAID);
        order = orderRepository.save(order);

        LocalDateTime now = LocalDateTime.now();
        // A combo redemption expands into one OrderItem per ComboItem, copying each quantity; any
        // other type creates a single item with quantity 1.
        if (itemType == ItemType.COMBO) {
            // 兑换套餐：创建所有子项，并设置时长时间
            List<ComboItem> comboItems = comboService.getItems(itemId);
            for (ComboItem ci : comboItems) {
                OrderItem oi = new OrderItem();
                oi.setOrder(order);
                oi.setItemType(ci.getItemType());
                oi.setItemId(ci.getItemId());
                oi.setQuantity(ci.getQuantity());
                // 如果是时长子项，设置时间段，复用同一个order
                if (ci.getItemType() == ItemType.TIMESLOT) {
                    TimeSlot slot = timeSlotRepository.findById(ci.getItemId()).orElse(null);
                    if (slot != null) {
                        oi.setStartTime(now);
                        // As in purchases, the end time is the slot duration multiplied by the
                        // combo item's quantity.
                        oi.setEndTime(now.plusMinutes(slot.getDurationMinutes() * ci.getQuantity()));
                    }
                }
                orderItemRepository.save(oi);
            }
        } else {
            OrderItem oi = new OrderItem();
            oi.setOrder(order);
            oi.setItemType(itemType);
            oi.setItemId(itemId);
            oi.setQuantity(1);
            if (itemType == ItemType.TIMESLOT) {
                TimeSlot slot = timeSlotRepository.findById(itemId).orElse(null);
                if (slot != null) {
                    oi.setStartTime(now);
                    oi.setEndTime(now.plusMinutes(slot.getDurationMinutes()));
                }
            }
            orderItemRepository.save(oi);
        }
        return order;
    }

    /**
     * Member prices: a null type counts as COMBO and DEVICE is zero. GAME falls back to zero when
     * its member price is null, and COMBO uses ComboService.calcPrice. A missing record throws
     * ITEM_NOT_FOUND.
     */
    private BigDecimal resolveMemberPrice(ItemType type, Long itemId) {
        if (type == null) type = ItemType.COMBO;
        return switch (type) {
            case GAME -> Objects.requireNonNullElse(gameRepository.findById(itemId)
                    .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "游戏不存在"))
                    .getMemberPrice(), BigDecimal.ZERO);
            case DEVICE -> BigDecimal.ZERO;
            case SNACK -> snackRepository.findById(itemId)
                    .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "零食不存在"))
                    .getMemberPrice();
            case TIMESLOT -> timeSlotRepository.findById(itemId)
                    .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "时长不存在"))
                    .getMemberPrice();
            case COMBO -> comboService.calcPrice(itemId);
        };
    }

    /**
     * Matches resolveMemberPrice except for SNACK and TIMESLOT, which use the regular price and
     * the base price, so points for those two types are counted from non-member prices.
     */
    private BigDecimal resolveExchangePrice(ItemType type, Long itemId) {
        if (type == null) type = ItemType.COMBO;
        return switch (type) {
            case GAME -> Objects.requireNonNullElse(gameRepository.findById(itemId)
                    .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "游戏不存在"))
                    .getMemberPrice(), BigDecimal.ZERO);
            case DEVICE -> BigDecimal.ZERO;
            case SNACK -> snackRepository.findById(itemId)
                    .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "零食不存在"))
                    .getPrice();
            case TIMESLOT -> timeSlotRepository.findById(itemId)
                    .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "时长不存在"))
                    .getBasePrice();
            case COMBO -> comboService.calcPrice(itemId);
        };
    }

    /**
     * Request item for custom bundles; quantity starts at 1 when omitted, but an explicit null is
     * rejected by calcCustomComboPrice.
     */
    @Data
    public static class CustomItem {
        private ItemType itemType;
        private Long itemId;
        private Integer quantity = 1;
    }
}

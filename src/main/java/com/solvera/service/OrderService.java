/*
 * Sells play time, combos and snacks from the current user's wallet and reports the session that
 * is running. Each purchase method follows the same steps: price the request, charge it through
 * WalletService, save a PAID Order with that total, save one OrderItem per line against it, then
 * award points on the amount paid, all inside one transaction. A session is the TIMESLOT item of
 * an order. renew pushes back its end time, and getActiveOrder reads that end time to find the
 * time left. The user is always taken from UserContext, never from the arguments.
 */
package com.solvera.service;

import com.solvera.common.BusinessException;
import com.solvera.common.ResultCode;
import com.solvera.common.UserContext;
import com.solvera.entity.ComboItem;
import com.solvera.entity.Game;
import com.solvera.entity.Order;
import com.solvera.entity.OrderItem;
import com.solvera.entity.Snack;
import com.solvera.entity.TimeSlot;
import com.solvera.entity.enums.ItemType;
import com.solvera.entity.enums.OrderStatus;
import com.solvera.repository.GameRepository;
import com.solvera.repository.OrderItemRepository;
import com.solvera.repository.OrderRepository;
import com.solvera.repository.SnackRepository;
import com.solvera.repository.TimeSlotRepository;
import com.solvera.repository.UserRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class OrderService {

    private final OrderRepository orderRepository;
    private final OrderItemRepository orderItemRepository;
    private final GameRepository gameRepository;
    private final TimeSlotRepository timeSlotRepository;
    private final SnackRepository snackRepository;
    private final UserRepository userRepository;
    private final WalletService walletService;
    private final ComboService comboService;

    @Transactional
    public Order startGame(Long gameId, Long timeSlotId) {
        Long userId = UserContext.getUserId();
        Game game = gameRepository.findById(gameId)
                .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "游戏不存在"));
        TimeSlot slot = timeSlotRepository.findById(timeSlotId)
                .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "时长不存在"));

        // The game adds nothing to the price; only the slot's base price is charged, and it
        // becomes the whole order total.
        BigDecimal price = slot.getBasePrice();
        // Charging first means a request the wallet refuses fails with the wallet's error before
        // any order row exists.
        walletService.deduct(userId, price, "游戏消费: " + game.getName());

        Order order = new Order();
        // getReferenceById links the user without loading the row; the wallet has just found this
        // id, so the row exists.
        order.setUser(userRepository.getReferenceById(userId));
        order.setTotalAmount(price);
        order.setStatus(OrderStatus.PAID);
        order = orderRepository.save(order);

        LocalDateTime now = LocalDateTime.now();

        // The GAME item records which game was started but carries no times; the time window lives
        // only on the TIMESLOT item.
        OrderItem gameItem = new OrderItem();
        gameItem.setOrder(order);
        gameItem.setItemType(ItemType.GAME);
        gameItem.setItemId(gameId);
        gameItem.setQuantity(1);
        orderItemRepository.save(gameItem);

        OrderItem slotItem = new OrderItem();
        slotItem.setOrder(order);
        slotItem.setItemType(ItemType.TIMESLOT);
        slotItem.setItemId(timeSlotId);
        slotItem.setStartTime(now);
        // The window starts at the moment of purchase: a 60-minute slot bought at 14:00 ends at
        // 15:00.
        slotItem.setEndTime(now.plusMinutes(slot.getDurationMinutes()));
        slotItem.setQuantity(1);
        orderItemRepository.save(slotItem);

        walletService.awardPoints(userId, price);

        return order;
    }

    @Transactional
    public Order renew(Long orderId, Integer additionalMinutes) {
        Long userId = UserContext.getUserId();
        // Checked before any lookup, so a null, zero or negative extension is rejected without
        // touching the database.
        if (additionalMinutes == null || additionalMinutes <= 0) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "续费时长无效");
        }
        Order order = orderRepository.findById(orderId)
                .orElseThrow(() -> new BusinessException(ResultCode.ORDER_NOT_FOUND));
        // Only the order's owner may extend it; another user's order gives FORBIDDEN rather than
        // not found.
        if (!order.getUser().getId().equals(userId)) {
            throw new BusinessException(ResultCode.FORBIDDEN);
        }

        List<OrderItem> items = orderItemRepository.findByOrderId(orderId);
        // An order without a TIMESLOT item, such as a snack order, is treated as not found; only
        // the first such item is extended.
        OrderItem slotItem = items.stream()
                .filter(i -> i.getItemType() == ItemType.TIMESLOT)
                .findFirst()
                .orElseThrow(() -> new BusinessException(ResultCode.ORDER_NOT_FOUND));

        TimeSlot slot = timeSlotRepository.findById(slotItem.getItemId())
                .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "时长不存在"));

        // Extension is charged pro rata from the slot's per-minute price
        BigDecimal pricePerMinute = slot.getBasePrice()
                .divide(BigDecimal.valueOf(slot.getDurationMinutes()), 4, RoundingMode.HALF_UP);
        // The rate keeps 4 decimals and the cost is rounded to cents: a 10.00 slot of 30 minutes
        // gives 0.3333 per minute, so 20 extra minutes cost 6.6660, charged as 6.67.
        BigDecimal cost = pricePerMinute.multiply(BigDecimal.valueOf(additionalMinutes))
                .setScale(2, RoundingMode.HALF_UP);

        walletService.deduct(userId, cost, "续费: " + additionalMinutes + "分钟");

        // The extension is added to the stored end time, not to now, so renewing before expiry
        // keeps the time that was left and adds to it.
        slotItem.setEndTime(slotItem.getEndTime().plusMinutes(additionalMinutes));
        orderItemRepository.save(slotItem);

        // The order total grows by every renewal on top of the original price.
        order.setTotalAmount(order.getTotalAmount().add(cost));
        orderRepository.save(order);

        walletService.awardPoints(userId, cost);

        return order;
    }

    /**
     * Returns the first PAID order, in the order the repository lists them, that has a TIMESLOT
     * item ending after now, as a map for display. It returns null when the user has no running
     * session. Combo orders with a slot count as well.
     */
    public Map<String, Object> getActiveOrder() {
        Long userId = UserContext.getUserId();
        LocalDateTime now = LocalDateTime.now();

        List<Order> orders = orderRepository.findByUserIdAndStatus(userId, OrderStatus.PAID);
        for (Order order : orders) {
            List<OrderItem> items = orderItemRepository.findByOrderId(order.getId());
            OrderItem slotItem = items.stream()
                    .filter(i -> i.getItemType() == ItemType.TIMESLOT
                            && i.getEndTime() != null && i.getEndTime().isAfter(now))
                    .findFirst()
                    .orElse(null);
            if (slotItem != null) {
                // getSeconds drops the fraction, so 90.7 seconds left reports 90; the value is
                // positive because the filter required an end time after now.
                long seconds = Duration.between(now, slotItem.getEndTime()).getSeconds();
                // The name falls back to an empty string when there is no GAME item or the game
                // row is gone, and gameId below is then null, which a HashMap accepts as a value.
                String gameName = items.stream()
                        .filter(i -> i.getItemType() == ItemType.GAME)
                        .findFirst()
                        .flatMap(i -> gameRepository.findById(i.getItemId()))
                        .map(Game::getName)
                        .orElse("");
                Map<String, Object> map = new HashMap<>();
                map.put("orderId", order.getId());
                map.put("gameId", items.stream()
                        .filter(i -> i.getItemType() == ItemType.GAME)
                        .map(OrderItem::getItemId)
                        .findFirst()
                        .orElse(null));
                map.put("gameName", gameName);
                map.put("startTime", slotItem.getStartTime());
                map.put("endTime", slotItem.getEndTime());
                map.put("remainingSeconds", seconds);
                map.put("totalAmount", order.getTotalAmount());
                return map;
            }
        }
        return null;
    }

    @Transactional
    public Order buyCombo(Long comboId) {
        Long userId = UserContext.getUserId();
        // The combo is charged at the single price ComboService calculates, not as the sum of its
        // entries.
        BigDecimal price = comboService.calcPrice(comboId);
        walletService.deduct(userId, price, "购买套餐");

        Order order = new Order();
        order.setUser(userRepository.getReferenceById(userId));
        order.setTotalAmount(price);
        order.setStatus(OrderStatus.PAID);
        order = orderRepository.save(order);

        List<ComboItem> comboItems = comboService.getItems(comboId);
        LocalDateTime now = LocalDateTime.now();
        for (ComboItem ci : comboItems) {
            OrderItem oi = new OrderItem();
            oi.setOrder(order);
            oi.setItemType(ci.getItemType());
            oi.setItemId(ci.getItemId());
            oi.setQuantity(ci.getQuantity());
            // Only TIMESLOT entries get a window, starting now. If the slot row is missing, the
            // item is still saved without times, so getActiveOrder never treats it as running.
            if (ci.getItemType() == ItemType.TIMESLOT) {
                TimeSlot slot = timeSlotRepository.findById(ci.getItemId()).orElse(null);
                if (slot != null) {
                    oi.setStartTime(now);
                    oi.setEndTime(now.plusMinutes(slot.getDurationMinutes() * ci.getQuantity()));
                }
            }
            orderItemRepository.save(oi);
        }

        walletService.awardPoints(userId, price);

        return order;
    }

    @Transactional
    public Order buySnacks(List<SnackItem> snackItems) {
        Long userId = UserContext.getUserId();
        BigDecimal total = BigDecimal.ZERO;
        // Every line is checked and priced before any money moves, so one bad quantity or unknown
        // snack rejects the whole purchase without a charge.
        for (SnackItem si : snackItems) {
            if (si.quantity() == null || si.quantity() <= 0) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "数量无效");
            }
            Snack snack = snackRepository.findById(si.snackId())
                    .orElseThrow(() -> new BusinessException(ResultCode.ITEM_NOT_FOUND, "零食不存在"));
            // Line totals are summed at full precision: two snacks at 3.50 and one at 2.00 total
            // 9.00. An empty list totals zero, which deduct accepts, and gives an order with no
            // items.
            total = total.add(snack.getPrice().multiply(BigDecimal.valueOf(si.quantity())));
        }

        walletService.deduct(userId, total, "购买零食饮料");

        Order order = new Order();
        order.setUser(userRepository.getReferenceById(userId));
        order.setTotalAmount(total);
        order.setStatus(OrderStatus.PAID);
        order = orderRepository.save(order);

        // Each stored item holds only the snack id and quantity; the unit price used above is not
        // kept on it.
        for (SnackItem si : snackItems) {
            OrderItem oi = new OrderItem();
            oi.setOrder(order);
            oi.setItemType(ItemType.SNACK);
            oi.setItemId(si.snackId());
            oi.setQuantity(si.quantity());
            orderItemRepository.save(oi);
        }

        walletService.awardPoints(userId, total);

        return order;
    }

    /**
     * One requested line of a snack purchase: which snack and how many.
     */
    public record SnackItem(Long snackId, Integer quantity) {}
}

/*
 * Tests OrderService's paid flows for a plain user: starting a game session, renewing it, reading
 * the running session, buying a combo and buying snacks. Each flow is checked for the order
 * amount, its lines and time window, and the wallet afterwards, where points equal the amount
 * charged rounded half up at the default earn rate 1. The refusal tests also check that nothing is
 * charged or saved when a check fails.
 */
package com.solvera.service;

import com.solvera.common.ResultCode;
import com.solvera.entity.Order;
import com.solvera.entity.OrderItem;
import com.solvera.entity.User;
import com.solvera.entity.enums.ComboType;
import com.solvera.entity.enums.ItemType;
import com.solvera.entity.enums.OrderStatus;
import com.solvera.entity.enums.Role;
import com.solvera.repository.OrderRepository;
import com.solvera.service.OrderService.SnackItem;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OrderServiceTest extends ServiceTestBase {

    @Autowired OrderService orderService;
    @Autowired ComboService comboService;
    @Autowired OrderRepository orderRepository;

    /**
     * Reloads the user from the database and checks balance and points together.
     */
    private void assertWallet(Long userId, String balance, int points) {
        User u = reload(userId);
        assertAmount(balance, u.getBalance());
        assertEquals(points, u.getPoints());
    }

    @Test
    void startGameChargesSlotAndOpensWindow() {
        Long userId = user(Role.USER, "100");
        Long gameId = game("赛车", "8");
        // The charge comes from the slot's base price 10; the game's member price 8 plays no part
        // for a plain user.
        Order order = orderService.startGame(gameId, slot("10", "9", 30));
        assertEquals(OrderStatus.PAID, order.getStatus());
        assertAmount("10", order.getTotalAmount());
        List<OrderItem> items = items(order.getId());
        assertEquals(List.of(ItemType.GAME, ItemType.TIMESLOT), items.stream().map(OrderItem::getItemType).toList());
        assertEquals(gameId, items.get(0).getItemId());
        // The slot line's start and end are 30 minutes apart.
        assertWindow(items.get(1), 30);
        // 100 − 10 = 90, and 10 spent earns 10 points.
        assertWallet(userId, "90", 10);
    }

    @Test
    void startGameRefusesUnknownItemsAndShortBalance() {
        // Balance 5 is below the slot's base price 10.
        user(Role.USER, "5");
        Long gameId = game("赛车", "8");
        Long slotId = slot("10", "9", 30);
        // -1 matches no saved row, so the lookup fails.
        assertCode(ResultCode.ITEM_NOT_FOUND, () -> orderService.startGame(-1L, slotId));
        assertCode(ResultCode.ITEM_NOT_FOUND, () -> orderService.startGame(gameId, -1L));
        // Both items exist, but the balance is short.
        assertCode(ResultCode.BALANCE_NOT_ENOUGH, () -> orderService.startGame(gameId, slotId));
        flush();
        // None of the refused calls saved an order.
        assertEquals(0, orderRepository.count());
    }

    @Test
    void renewChargesProRataAndExtendsStoredEnd() {
        Long userId = user(Role.USER, "100");
        Order order = orderService.startGame(game("赛车", "8"), slot("10.00", "9", 30));
        // The slot line's end time before renewal.
        LocalDateTime end = items(order.getId()).get(1).getEndTime();
        // 10.00 / 30 = 0.3333 每分钟，20 分钟 6.666 → 6.67
        assertAmount("16.67", orderService.renew(order.getId(), 20).getTotalAmount());
        // Renewal extends from the stored end, not from the current time.
        assertEquals(end.plusMinutes(20), items(order.getId()).get(1).getEndTime());
        // 100 − 10 − 6.67 = 83.33, and points are 10 + 7, since 6.67 rounds to 7.
        assertWallet(userId, "83.33", 17);
    }

    @Test
    void renewRefusesBadMinutesOtherUsersAndOrdersWithoutSlot() {
        user(Role.USER, "100");
        Long orderId = orderService.startGame(game("赛车", "8"), slot("10", "9", 30)).getId();
        // A snack order has no slot line to extend.
        Long snackOrderId = orderService.buySnacks(List.of(new SnackItem(snack("1", "1"), 1))).getId();
        // Minutes must be present and positive.
        assertCode(ResultCode.BAD_REQUEST, () -> orderService.renew(orderId, null));
        assertCode(ResultCode.BAD_REQUEST, () -> orderService.renew(orderId, 0));
        // An order without a slot line is reported as not found.
        assertCode(ResultCode.ORDER_NOT_FOUND, () -> orderService.renew(snackOrderId, 10));
        assertCode(ResultCode.ORDER_NOT_FOUND, () -> orderService.renew(-1L, 10));
        // A second user becomes the acting one and does not own the order.
        user(Role.USER, "100");
        assertCode(ResultCode.FORBIDDEN, () -> orderService.renew(orderId, 10));
    }

    @Test
    void activeOrderReportsRunningSession() {
        user(Role.USER, "100");
        // No session has started yet, so the result is null.
        assertNull(orderService.getActiveOrder());
        // A snack order does not count as a running session.
        orderService.buySnacks(List.of(new SnackItem(snack("1", "1"), 1)));
        Long gameId = game("赛车", "8");
        Order order = orderService.startGame(gameId, slot("10", "9", 30));
        OrderItem slotItem = items(order.getId()).get(1);

        Map<String, Object> active = orderService.getActiveOrder();
        assertEquals(order.getId(), active.get("orderId"));
        assertEquals(gameId, active.get("gameId"));
        assertEquals("赛车", active.get("gameName"));
        assertEquals(slotItem.getStartTime(), active.get("startTime"));
        assertEquals(slotItem.getEndTime(), active.get("endTime"));
        // Just after starting, nearly all 1800 seconds remain; the range allows for the time the
        // test takes.
        long seconds = (Long) active.get("remainingSeconds");
        assertTrue(seconds > 1790 && seconds < 1800, () -> "remainingSeconds " + seconds);
        assertAmount("10", (BigDecimal) active.get("totalAmount"));
    }

    @Test
    void buyComboCopiesItemsAtComboPrice() {
        Long userId = user(Role.USER, "100");
        // The discount 0.85 is set on the combo itself.
        Long comboId = comboService.create("套餐", ComboType.FIXED, new BigDecimal("0.85"), true).getId();
        comboService.addItem(comboId, ItemType.TIMESLOT, slot("10", "9", 30), 2);
        comboService.addItem(comboId, ItemType.SNACK, snack("3.50", "3"), 3);
        // (10 × 2 + 3.50 × 3) × 0.85 = 25.925, rounded half up to 25.93; a plain user pays the
        // regular prices recorded in the combo.
        Order order = orderService.buyCombo(comboId);
        assertAmount("25.93", order.getTotalAmount());
        List<OrderItem> items = items(order.getId());
        assertEquals(List.of(ItemType.TIMESLOT, ItemType.SNACK), items.stream().map(OrderItem::getItemType).toList());
        // Lines are copied with their quantities, and the two slot units give a 60-minute window.
        assertEquals(List.of(2, 3), items.stream().map(OrderItem::getQuantity).toList());
        assertWindow(items.get(0), 60);
        // 100 − 25.93 = 74.07, and 25.93 rounds to 26 points.
        assertWallet(userId, "74.07", 26);
    }

    @Test
    void buySnacksChecksEveryLineBeforeCharging() {
        Long userId = user(Role.USER, "20");
        Long cola = snack("3.50", "3");
        Long chips = snack("2.00", "2");
        // A zero quantity on the second line fails the whole purchase.
        assertCode(ResultCode.BAD_REQUEST,
                () -> orderService.buySnacks(List.of(new SnackItem(cola, 1), new SnackItem(chips, 0))));
        // An unknown snack on the second line fails it too.
        assertCode(ResultCode.ITEM_NOT_FOUND,
                () -> orderService.buySnacks(List.of(new SnackItem(cola, 1), new SnackItem(-1L, 1))));
        Order order = orderService.buySnacks(List.of(new SnackItem(cola, 2), new SnackItem(chips, 1)));
        // 3.50 × 2 + 2.00 × 1 = 9.00 at regular prices.
        assertAmount("9.00", order.getTotalAmount());
        assertEquals(List.of(2, 1), items(order.getId()).stream().map(OrderItem::getQuantity).toList());
        // 20 − 9 = 11, so the two refused purchases charged nothing.
        assertWallet(userId, "11", 9);
    }
}

/*
 * Exercises ComboService and MemberService against the database: combo create, update and delete,
 * the unit price recorded when an item is added, discounted totals rounded half up, member-only
 * custom combo purchases and point exchanges. Each test builds its own rows with the
 * ServiceTestBase helpers, and each user() call also switches the acting user. Expected amounts
 * follow from item prices and the member_discount_rate and points_exchange_rate settings, whose
 * defaults are 0.85 and 100.
 */
package com.solvera.service;

import com.solvera.common.ResultCode;
import com.solvera.entity.Combo;
import com.solvera.entity.ComboItem;
import com.solvera.entity.Order;
import com.solvera.entity.OrderItem;
import com.solvera.entity.User;
import com.solvera.entity.enums.ComboType;
import com.solvera.entity.enums.ItemType;
import com.solvera.entity.enums.OrderStatus;
import com.solvera.entity.enums.Role;
import com.solvera.service.MemberService.CustomItem;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComboMemberTest extends ServiceTestBase {

    @Autowired ComboService comboService;
    @Autowired MemberService memberService;
    @Autowired ConfigService configService;

    /**
     * Creates an active FIXED combo with the given discount rate and returns its id.
     */
    private Long combo(String discountRate) {
        return comboService.create("套餐", ComboType.FIXED, new BigDecimal(discountRate), true).getId();
    }

    /**
     * Builds one custom-combo line from its item type, id and quantity.
     */
    private static CustomItem line(ItemType type, Long itemId, Integer quantity) {
        CustomItem ci = new CustomItem();
        ci.setItemType(type);
        ci.setItemId(itemId);
        ci.setQuantity(quantity);
        return ci;
    }

    @Test
    void managesCombos() {
        // A null discount rate and a null active flag take the defaults 1 and true.
        Combo c = comboService.create("双人套餐", ComboType.FIXED, null, null);
        assertAmount("1", c.getDiscountRate());
        assertTrue(c.getIsActive());
        // An inactive combo, so listActive has something to leave out.
        comboService.create("下架套餐", ComboType.FIXED, null, false);
        // Null arguments leave those fields unchanged, so only the discount rate moves to 0.80 and
        // the name stays.
        comboService.update(c.getId(), null, null, new BigDecimal("0.80"), null);
        comboService.addItem(c.getId(), ItemType.DEVICE, 1L, 1);
        // Flush and clear so the reads below come from the database, not from cached entities.
        flush();
        Combo updated = comboService.getById(c.getId());
        assertEquals("双人套餐", updated.getName());
        assertAmount("0.80", updated.getDiscountRate());
        assertEquals(List.of(c.getId()), comboService.listActive().stream().map(Combo::getId).toList());

        // Deleting a combo removes its items too, so getItems afterwards returns an empty list
        // rather than throwing.
        comboService.delete(c.getId());
        flush();
        assertCode(ResultCode.NOT_FOUND, () -> comboService.getById(c.getId()));
        assertTrue(comboService.getItems(c.getId()).isEmpty());
    }

    @Test
    void addItemKeepsUnitPriceByType() {
        Long comboId = combo("1");
        // Each add records a unit price by type: a game's member price, or zero when that is null,
        // a snack's regular price, a slot's base price, and zero for a device.
        comboService.addItem(comboId, ItemType.GAME, game("A", "8"), null);
        comboService.addItem(comboId, ItemType.GAME, game("B", null), 1);
        comboService.addItem(comboId, ItemType.SNACK, snack("3.50", "3"), 2);
        comboService.addItem(comboId, ItemType.TIMESLOT, slot("10", "9", 30), 1);
        comboService.addItem(comboId, ItemType.DEVICE, 1L, 1);
        // A nested combo is accepted as a line; it is removed again below.
        Long last = comboService.addItem(comboId, ItemType.COMBO, combo("1"), 1).getId();
        // Quantity 0 fails with IllegalArgumentException, not a BusinessException, while a null
        // quantity, as on game A, is stored as 1.
        assertThrows(IllegalArgumentException.class, () -> comboService.addItem(comboId, ItemType.DEVICE, 1L, 0));
        // An id that matches no snack fails with ITEM_NOT_FOUND.
        assertCode(ResultCode.ITEM_NOT_FOUND, () -> comboService.addItem(comboId, ItemType.SNACK, -1L, 1));
        comboService.removeItem(last);
        flush();

        List<ComboItem> items = comboService.getItems(comboId);
        // Lines come back in insertion order, without the removed nested combo.
        assertEquals(List.of(1, 1, 2, 1, 1), items.stream().map(ComboItem::getQuantity).toList());
        assertEquals(List.of("8.00", "0.00", "3.50", "10.00", "0.00"),
                items.stream().map(i -> i.getUnitPriceAtCreation().setScale(2).toPlainString()).toList());
    }

    @Test
    void calcPriceAppliesDiscountRoundedHalfUp() {
        // Rate 0.85 means the buyer pays 85% of the summed unit prices.
        Long comboId = combo("0.85");
        comboService.addItem(comboId, ItemType.TIMESLOT, slot("10", "9", 30), 1);
        comboService.addItem(comboId, ItemType.SNACK, snack("3.50", "3"), 3);
        // (10 + 3.50 × 3) × 0.85 = 17.425
        assertAmount("17.43", comboService.calcPrice(comboId));
    }

    @Test
    void customComboPriceUsesMemberPricesAndSetting() {
        // Inside the combo this snack counts at its regular price 3.50; as a direct line below it
        // counts at member price 3.
        Long snackId = snack("3.50", "3");
        Long comboId = combo("1");
        comboService.addItem(comboId, ItemType.SNACK, snackId, 1);
        // Direct lines use member prices: game 8, snack 3 × 2, slot 9, device 0, the combo at its
        // own price 3.50 and a game without member price at 0, summing to 26.50.
        List<CustomItem> lines = List.of(line(ItemType.GAME, game("A", "8"), 1), line(ItemType.SNACK, snackId, 2),
                line(ItemType.TIMESLOT, slot("10", "9", 30), 1), line(ItemType.DEVICE, 1L, 1),
                line(ItemType.COMBO, comboId, 1), line(ItemType.GAME, game("B", null), 1));
        // (8 + 3 × 2 + 9 + 0 + 3.50 + 0) × 0.85 = 22.525
        assertAmount("22.53", memberService.calcCustomComboPrice(lines));
        // The changed rate applies on the very next call: 26.50 × 0.5 = 13.25.
        configService.set("member_discount_rate", "0.5");
        assertAmount("13.25", memberService.calcCustomComboPrice(lines));
        // A zero quantity is rejected as invalid input.
        assertThrows(IllegalArgumentException.class,
                () -> memberService.calcCustomComboPrice(List.of(line(ItemType.SNACK, snackId, 0))));
    }

    @Test
    void purchaseCustomComboChargesMembersOnly() {
        // Member prices give 8 + 9 × 2 = 26, and 26 × the default 0.85 = 22.10.
        List<CustomItem> lines = List.of(line(ItemType.GAME, game("A", "8"), 1),
                line(ItemType.TIMESLOT, slot("10", "9", 30), 2));
        // The plain user is now the acting user, so the purchase fails with MEMBER_ONLY.
        Long plain = user(Role.USER, "100");
        assertCode(ResultCode.MEMBER_ONLY, () -> memberService.purchaseCustomCombo(lines));

        // user() switches the acting user to this member.
        Long member = user(Role.MEMBER, "100");
        Order order = memberService.purchaseCustomCombo(lines);
        List<OrderItem> items = items(order.getId());
        assertEquals(OrderStatus.PAID, order.getStatus());
        assertAmount("22.10", order.getTotalAmount());
        assertEquals(List.of(ItemType.GAME, ItemType.TIMESLOT), items.stream().map(OrderItem::getItemType).toList());
        // Two units of the 30-minute slot open a 60-minute window.
        assertWindow(items.get(1), 60);
        User after = reload(member);
        // 100 − 22.10 = 77.90, and 22.10 at the default earn rate 1 rounds to 22 points.
        assertAmount("77.90", after.getBalance());
        assertEquals(22, after.getPoints());
        // The refused purchase left the plain user's balance untouched.
        assertAmount("100", reload(plain).getBalance());
    }

    @Test
    void exchangePointsRoundsUpAndExpandsCombos() {
        // An ADMIN may exchange points as well.
        Long adminId = user(Role.ADMIN, "0");
        User admin = userRepository.findById(adminId).orElseThrow();
        // The admin is managed inside the test transaction, so this change reaches the database at
        // the next flush without a save.
        admin.setPoints(500);
        // 15 points per unit of price instead of the default 100.
        configService.set("points_exchange_rate", "15");
        Long snackId = snack("3.50", "3");
        Long comboId = combo("1");
        comboService.addItem(comboId, ItemType.TIMESLOT, slot("10", "9", 30), 2);
        comboService.addItem(comboId, ItemType.SNACK, snackId, 2);

        // 3.50 × 15 = 52.5 → 53 points
        Order single = memberService.exchangePoints(ItemType.SNACK, snackId);
        // Exchanges spend points, not money, so the order amount is 0.
        assertAmount("0", single.getTotalAmount());
        assertEquals(List.of(ItemType.SNACK), items(single.getId()).stream().map(OrderItem::getItemType).toList());
        // (10 × 2 + 3.50 × 2) × 15 = 405 points
        Order combo = memberService.exchangePoints(ItemType.COMBO, comboId);
        List<OrderItem> items = items(combo.getId());
        // The combo is expanded into its own lines, with quantities kept, rather than stored as
        // one COMBO line.
        assertEquals(List.of(ItemType.TIMESLOT, ItemType.SNACK), items.stream().map(OrderItem::getItemType).toList());
        assertWindow(items.get(0), 60);
        // A game without a member price costs 0 points, leaving 500 − 53 − 405 = 42.
        memberService.exchangePoints(ItemType.GAME, game("B", null));
        assertEquals(42, reload(adminId).getPoints());
        // The snack needs 53 points and only 42 remain.
        assertCode(ResultCode.POINTS_NOT_ENOUGH, () -> memberService.exchangePoints(ItemType.SNACK, snackId));
    }
}

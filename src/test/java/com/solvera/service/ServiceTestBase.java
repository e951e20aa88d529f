/*
 * Shared base for the service tests: it boots the full application, and its helpers save users,
 * games, snacks and slots and return their generated ids. The reload and items helpers flush and
 * clear before reading, so they see what the services actually wrote rather than objects still
 * held in memory. Amount checks compare by value so scale does not matter, and failure checks
 * match only the ResultCode of the thrown BusinessException.
 */
package com.solvera.service;

import com.solvera.common.BusinessException;
import com.solvera.common.ResultCode;
import com.solvera.common.UserContext;
import com.solvera.entity.Game;
import com.solvera.entity.OrderItem;
import com.solvera.entity.Snack;
import com.solvera.entity.TimeSlot;
import com.solvera.entity.User;
import com.solvera.entity.enums.Role;
import com.solvera.repository.GameRepository;
import com.solvera.repository.OrderItemRepository;
import com.solvera.repository.SnackRepository;
import com.solvera.repository.TimeSlotRepository;
import com.solvera.repository.UserRepository;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** 每个测试在事务中运行并回滚；flush() 之后读到的是数据库中的值 */
@SpringBootTest
@Transactional
abstract class ServiceTestBase {

    @Autowired EntityManager em;
    @Autowired UserRepository userRepository;
    @Autowired GameRepository gameRepository;
    @Autowired SnackRepository snackRepository;
    @Autowired TimeSlotRepository timeSlotRepository;
    @Autowired OrderItemRepository orderItemRepository;

    /** 保存用户并设为当前操作用户 */
    Long user(Role role, String balance) {
        User u = new User();
        u.setRole(role);
        u.setBalance(new BigDecimal(balance));
        Long id = userRepository.save(u).getId();
        // Each call replaces the acting user, so later service calls act for the user created most
        // recently.
        UserContext.setUserId(id);
        return id;
    }

    Long game(String name, String memberPrice) {
        Game g = new Game();
        g.setName(name);
        // A null member price is kept as null, which the service tests price as zero.
        g.setMemberPrice(memberPrice == null ? null : new BigDecimal(memberPrice));
        return gameRepository.save(g).getId();
    }

    Long snack(String price, String memberPrice) {
        Snack s = new Snack();
        s.setPrice(new BigDecimal(price));
        s.setMemberPrice(new BigDecimal(memberPrice));
        return snackRepository.save(s).getId();
    }

    Long slot(String basePrice, String memberPrice, int minutes) {
        TimeSlot t = new TimeSlot();
        t.setBasePrice(new BigDecimal(basePrice));
        t.setMemberPrice(new BigDecimal(memberPrice));
        t.setDurationMinutes(minutes);
        return timeSlotRepository.save(t).getId();
    }

    void flush() {
        em.flush();
        // clear() detaches every entity, so later finds read the database instead of returning
        // cached objects.
        em.clear();
    }

    User reload(Long userId) {
        flush();
        return userRepository.findById(userId).orElseThrow();
    }

    List<OrderItem> items(Long orderId) {
        flush();
        return orderItemRepository.findByOrderId(orderId);
    }

    static void assertWindow(OrderItem item, int minutes) {
        // Compares the whole minutes between a slot line's start and end.
        assertEquals(minutes, Duration.between(item.getStartTime(), item.getEndTime()).toMinutes());
    }

    static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 10 matches 10.00, where equals would not.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    static void assertCode(ResultCode code, Executable call) {
        // Fails unless a BusinessException is thrown, then compares only its code, not its
        // message.
        assertEquals(code, assertThrows(BusinessException.class, call).getResultCode());
    }
}

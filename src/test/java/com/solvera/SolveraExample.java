/*
 * Runs the full application outside the test harness and takes one member through starting a game
 * session, renewing it, reading the running session and buying snacks, printing amounts and the
 * final wallet. Setup rows are saved directly through repositories, then UserContext is set so the
 * OrderService calls act as that member. Unlike the service tests, none of this runs inside a
 * rolled-back test transaction.
 */
package com.solvera;

import com.solvera.common.UserContext;
import com.solvera.entity.Game;
import com.solvera.entity.Order;
import com.solvera.entity.Snack;
import com.solvera.entity.TimeSlot;
import com.solvera.entity.User;
import com.solvera.entity.enums.Role;
import com.solvera.repository.GameRepository;
import com.solvera.repository.SnackRepository;
import com.solvera.repository.TimeSlotRepository;
import com.solvera.repository.UserRepository;
import com.solvera.service.OrderService;
import com.solvera.service.OrderService.SnackItem;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.boot.Banner;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** 示例：在应用上下文中以会员身份开局、续费、查看当前场次、买零食 */
public class SolveraExample {

    public static void main(String[] args) {
        // Try-with-resources closes the context on exit, which also makes SpringContext drop its
        // static reference.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(SolveraApplication.class)
                .bannerMode(Banner.Mode.OFF).properties("logging.level.root=WARN").run(args)) {
            UserRepository users = ctx.getBean(UserRepository.class);
            OrderService orders = ctx.getBean(OrderService.class);

            User member = new User();
            member.setRole(Role.MEMBER);
            // A MEMBER with balance 100; the game, slot and snacks below set no member price.
            member.setBalance(new BigDecimal("100.00"));
            Long userId = users.save(member).getId();
            Game game = new Game();
            game.setName("赛车");
            Long gameId = ctx.getBean(GameRepository.class).save(game).getId();
            TimeSlot slot = new TimeSlot();
            slot.setBasePrice(new BigDecimal("10.00"));
            slot.setDurationMinutes(30);
            Long slotId = ctx.getBean(TimeSlotRepository.class).save(slot).getId();
            Long cola = snack(ctx, "3.50");
            Long chips = snack(ctx, "2.00");

            // Must come before the OrderService calls, which act for the user held on this thread.
            UserContext.setUserId(userId);
            Order order = orders.startGame(gameId, slotId);
            System.out.println("开局订单 " + order.getId() + "，金额 " + order.getTotalAmount());
            // Renewal is charged pro rata on the slot's 30-minute length and moves the stored end
            // time back 20 minutes, as OrderServiceTest checks.
            System.out.println("续费 20 分钟后金额 " + orders.renew(order.getId(), 20).getTotalAmount());
            // Prints the map describing the running session, or null when there is none.
            System.out.println("当前场次 " + orders.getActiveOrder());
            Order snacks = orders.buySnacks(List.of(new SnackItem(cola, 2), new SnackItem(chips, 1)));
            System.out.println("零食订单金额 " + snacks.getTotalAmount());
            User after = users.findById(userId).orElseThrow();
            System.out.println("余额 " + after.getBalance() + "，积分 " + after.getPoints());
        }
    }

    /**
     * Saves a snack with only a price set and returns its generated id.
     */
    private static Long snack(ConfigurableApplicationContext ctx, String price) {
        Snack s = new Snack();
        s.setPrice(new BigDecimal(price));
        return ctx.getBean(SnackRepository.class).save(s).getId();
    }
}

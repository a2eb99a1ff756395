/*
 * Checks public chat against the open round's answer and pays or fines each correct player once.
 * In the chat event it may cancel the message so the answer stays hidden, then schedules the real
 * check for the player. That check reads the answer and open state again, applies the minimum
 * balance, and adds the player to GameManager's participant set under its lock while a slot is
 * free. After the lock, handleReward draws a random amount and picks reward or penalty. Then
 * either the round ends through endGame when the participant cap is reached, or the remaining
 * slots are broadcast.
 */
package com.caldato.randommoneychat.listener;

import com.caldato.randommoneychat.RandomMoneyChat;
import com.caldato.randommoneychat.game.GameManager;

import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.realizationpart.VaultUtil;

public class ChatListener implements Listener {

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // 缓存插件实例
        RandomMoneyChat plugin = RandomMoneyChat.getInstance();

        // 缓存事件数据
        Player player = event.getPlayer();
        String message = event.getMessage();

        // 过滤普通彩色消息（避免误判）
        if (message.contains("&")) {
            return;
        }

        // 如果开启了屏蔽正确答案选项
        if (plugin.getConfigManager().isShieldCorrectMessage()) {
            // 检查是否为当前答案
            if (isCurrentAnswer(plugin, message)) {
                // 取消事件，阻止消息显示
                event.setCancelled(true);
            }
        }

        // The remaining work runs in a task scheduled for this player, so the answer and round
        // state are read when it runs, not when the chat arrived.
        IScheduler.runAtEntity(plugin, player, () -> {
            GameManager gameManager = plugin.getGameManager();
            String currentAnswer = gameManager.getCurrentAnswer();
            if (currentAnswer == null || currentAnswer.isEmpty()) {
                return;
            }
            if (gameManager.isGameEnded()) {
                return;
            }

            // 验证答案
            boolean isCorrect;
            // In case-sensitive mode "aB3" and "Ab3" are different; otherwise both match.
            if (plugin.getConfigManager().isCaseSensitive()) {
                isCorrect = message.equals(currentAnswer);
            } else {
                isCorrect = message.equalsIgnoreCase(currentAnswer);
            }

            if (!isCorrect) {
                return;
            }

            // 检查玩家余额（提前检查，避免后续操作）
            if (!checkPlayerBalance(player)) {
                return;
            }

            // 锁定参与者列表，确保线程安全
            boolean shouldEndGame = false;
            int remaining = 0;

            synchronized (gameManager.getParticipants()) {
                // 再次检查游戏是否被其他线程结束
                if (gameManager.isGameEnded()) {
                    return;
                }

                // 检查是否已参与
                if (gameManager.getParticipants().contains(player.getUniqueId())) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("game.already-participated"));
                    return;
                }

                // The last slot may be taken by a winner who has not reached endGame yet.
                int maxParticipants = plugin.getConfigManager().getMaxParticipants();
                if (gameManager.getParticipants().size() >= maxParticipants) {
                    return;
                }

                // 添加到参与者列表
                gameManager.getParticipants().add(player.getUniqueId());
                int currentSize = gameManager.getParticipants().size();

                // 检查是否达到最大参与人数
                if (currentSize >= maxParticipants) {
                    shouldEndGame = true;
                } else {
                    remaining = maxParticipants - currentSize;
                }
            }

            // 处理奖励
            handleReward(player);

            // 检查游戏结束状态
            if (shouldEndGame) {
                // Runs after the reward, so the last winner is paid before endGame clears
                // participants and schedules the next round.
                gameManager.endGame();
            } else {
                // 广播剩余名额
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("remaining", String.valueOf(remaining));
                Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("game.remaining-slots", placeholders));
            }
        });
    }

    /**
     * 检查消息是否为当前答案
     *
     * @param plugin  插件实例
     * @param message 玩家消息
     * @return 如果是当前答案返回true，否则返回false
     */
    private static boolean isCurrentAnswer(RandomMoneyChat plugin, String message) {
        // Uses the same match rule as the scheduled check, but only to decide whether to cancel
        // the chat message.
        GameManager gameManager = plugin.getGameManager();
        String currentAnswer = gameManager.getCurrentAnswer();

        // 快速检查：如果游戏未开始或已结束，跳过检查
        if (currentAnswer == null || currentAnswer.isEmpty() || gameManager.isGameEnded()) {
            return false;
        }

        return plugin.getConfigManager().isCaseSensitive()
                ? message.equals(currentAnswer)
                : message.equalsIgnoreCase(currentAnswer);
    }

    /**
     * 检查玩家余额是否满足最低要求
     *
     * @param player 玩家对象
     * @return 如果余额满足要求返回true，否则返回false
     */
    private boolean checkPlayerBalance(Player player) {
        RandomMoneyChat plugin = RandomMoneyChat.getInstance();

        int minBalance = plugin.getConfigManager().getMinimumBalance();
        // A minimum of zero or less turns the balance check off.
        if (minBalance <= 0) {
            return true; // 不需要检查余额
        }

        Economy economy = VaultUtil.getEconomy();
        if (economy == null) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("error.economy-not-loaded"));
            // Without an economy the balance cannot be read, so the player is let through after a
            // warning.
            return true; // 经济系统未加载，允许继续
        }

        double balance = economy.getBalance(player);
        // The placeholder carries the required minimum, not the player's balance.
        if (balance < minBalance) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("balance", String.valueOf(minBalance));
            player.sendMessage(plugin.getLanguageManager().getMessage("game.insufficient-balance", placeholders));
            return false;
        }

        return true;
    }

    /**
     * 获取玩家的奖励倍数
     *
     * @param player 玩家对象
     * @return 倍数值（默认1.0）
     */
    private double getRewardMultiplier(Player player) {
        // Starts at 1.0, so permissions granting 1.0 or less never lower the reward.
        double maxMultiplier = 1.0;

        // 遍历玩家所有有效权限
        for (PermissionAttachmentInfo permInfo : player.getEffectivePermissions()) {
            String permission = permInfo.getPermission();
            // 只检查为true的权限
            if (permInfo.getValue() && permission.startsWith("rmc.multiple.") && !permission.equals("rmc.multiple.*")) {
                try {
                    String multiplierStr = permission.substring("rmc.multiple.".length());
                    // "rmc.multiple.1.5" gives 1.5 and "rmc.multiple.2" gives 2.0; when a player
                    // has several, the largest wins.
                    double multiplier = Double.parseDouble(multiplierStr);
                    if (!Double.isNaN(multiplier) && !Double.isInfinite(multiplier) && multiplier > maxMultiplier) {
                        maxMultiplier = multiplier;
                    }
                } catch (NumberFormatException e) {
                    // 无效的数字格式，发出警告
                    RandomMoneyChat.getInstance().sendWarning("玩家 " + player.getName() + " 拥有无效的倍数权限: " + permission);
                }
            }
        }

        return maxMultiplier;
    }

    /**
     * 处理奖励发放
     *
     * @param player 玩家对象
     */
    private void handleReward(Player player) {
        RandomMoneyChat plugin = RandomMoneyChat.getInstance();

        // 检查经济系统
        Economy economy = VaultUtil.getEconomy();
        if (economy == null) {
            plugin.sendError(plugin.getLanguageManager().getMessage("error.economy-not-loaded"));
            player.sendMessage(plugin.getLanguageManager().getMessage("error.economy-not-loaded-player"));
            return;
        }

        // 计算基础奖励金额
        int baseReward = plugin.getConfigManager().getMinReward();
        // With min 10 and max 50 the range is 40, and nextInt(41) adds 0 to 40, so the amount is
        // 10 to 50.
        int rewardRange = plugin.getConfigManager().getMaxReward() - plugin.getConfigManager().getMinReward();
        if (rewardRange > 0) {
            baseReward += GameManager.getRandom().nextInt(rewardRange + 1);
        }

        // 确定是否为惩罚
        int probability = GameManager.getRandom().nextInt(plugin.getConfigManager().getTotalProbability());
        boolean isPenalty = probability < plugin.getConfigManager().getPenaltyProbability();

        // 检查是否拥有免疫罚款权限
        if (isPenalty && player.hasPermission("rmc.penalty.immune")) {
            isPenalty = false; // 拥有免疫权限，转换为奖励
        }

        if (isPenalty) {
            // 惩罚：从玩家扣除金额
            int penaltyAmount = baseReward;
            double balance = economy.getBalance(player);

            // 扣除金额不超过玩家当前余额
            if (penaltyAmount > balance) {
                // The cast drops the fraction: a penalty of 30 against a balance of 12.7 becomes
                // 12. A balance under 1 becomes 0, so nothing is taken and no message is sent.
                penaltyAmount = (int) balance;
            }

            // 确保金额大于0再执行操作
            if (penaltyAmount > 0) {
                // Messages go out only when the economy reports that the withdrawal succeeded.
                if (economy.withdrawPlayer(player, penaltyAmount).transactionSuccess()) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("player", player.getName());
                    placeholders.put("amount", String.valueOf(penaltyAmount));

                    Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("game.penalty-broadcast", placeholders));
                    player.sendMessage(plugin.getLanguageManager().getMessage("game.penalty-message", placeholders));
                }
            }
        } else {
            // 奖励：给玩家添加金额，支持倍数
            double multiplier = 1.0;

            // 检查是否启用了倍数功能
            if (plugin.getConfigManager().isEnableMultiplier()) {
                // The multiplier applies only to rewards; a penalty always uses the base amount.
                multiplier = getRewardMultiplier(player);
            }

            // The cast truncates, so a base of 15 at 1.5 gives 22 and the bonus below is 7.
            int finalReward = (int) (baseReward * multiplier);
            economy.depositPlayer(player, finalReward);

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", player.getName());
            placeholders.put("amount", String.valueOf(finalReward));

            Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("game.reward-broadcast", placeholders));

            // 如果有倍数，在消息中显示
            if (multiplier > 1.0) {
                Map<String, String> vipPlaceholders = new HashMap<>();
                vipPlaceholders.put("amount", String.valueOf(finalReward));
                vipPlaceholders.put("multiplier", String.format("%.1f", multiplier));
                vipPlaceholders.put("base", String.valueOf(baseReward));
                vipPlaceholders.put("bonus", String.valueOf(finalReward - baseReward));
                player.sendMessage(plugin.getLanguageManager().getMessage("game.reward-message-vip", vipPlaceholders));
            } else {
                player.sendMessage(plugin.getLanguageManager().getMessage("game.reward-message", placeholders));
            }
        }
    }
}

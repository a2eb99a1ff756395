/*
 * Opens a round when the scheduler fires it. If enough players are online, it clears the previous
 * winners, builds a random letter-and-digit answer and stores it in GameManager. It then announces
 * the answer in the configured display form and starts a one-second CountdownTask. With too few
 * players it only schedules the next attempt. The stored answer is always the plain ASCII string,
 * whatever the display form.
 */
package com.caldato.randommoneychat.task;

import com.caldato.randommoneychat.RandomMoneyChat;
import com.caldato.randommoneychat.config.ConfigManager;
import com.caldato.randommoneychat.game.GameManager;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;

import pers.tany.yukinoaapi.interfacepart.jsonText.IBungee;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 游戏任务类
 * 负责创建随机字符串并发送游戏消息
 */
public class GameTask implements Runnable {

    /**
     * The index is the digit value, so '3' maps to the entry at index 3.
     */
    private static final char[] CHINESE_NUMBERS = {'零', '壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖'};
    private static final char[] FULLWIDTH_NUMBERS = {'０', '１', '２', '３', '４', '５', '６', '７', '８', '９'};

    @Override
    public void run() {
        RandomMoneyChat plugin = RandomMoneyChat.getInstance();
        GameManager gameManager = plugin.getGameManager();

        // 检查在线玩家数量是否满足最低要求
        if (Bukkit.getOnlinePlayers().size() < plugin.getConfigManager().getMinPlayerCount()) {
            // 人数不足，安排下一轮游戏
            gameManager.scheduleNextGame();
            return;
        }

        // Opens the round before the answer is set; until setCurrentAnswer runs, the answer is
        // still empty and ChatListener ignores chat.
        gameManager.setGameEnded(false);

        // 清空参与者列表
        synchronized (gameManager.getParticipants()) {
            // Clears winners again under the set's lock, the same monitor that ChatListener uses.
            gameManager.getParticipants().clear();
        }

        // 生成随机字符串
        int stringLength = plugin.getConfigManager().getMinStringLength();
        // For min 4 and max 8, nextInt(5) adds 0 to 4, giving 4 to 8 characters; a length of 0
        // yields an empty answer, which ChatListener treats as no open round.
        int lengthRange = plugin.getConfigManager().getMaxStringLength() - plugin.getConfigManager().getMinStringLength();
        if (lengthRange > 0) {
            stringLength += GameManager.getRandom().nextInt(lengthRange + 1);
        }

        String randomString = createRandomString(stringLength);
        gameManager.setCurrentAnswer(randomString);

        // 发送游戏开始消息
        sendGameMessage(randomString);

        // 启动倒计时任务
        if (plugin.getConfigManager().getCountdownTime() > 0) {
            CountdownTask countdownTask = new CountdownTask();
            // The first run comes after 20 ticks and then every 20 ticks, so each run is one
            // second. With a countdown of 0 or less no timer starts, and the round stays open
            // until the participant cap is reached.
            gameManager.setCurrentCountdownTask(IScheduler.runGlobalTimer(plugin, countdownTask, 20L, 20L));
        }
    }

    /**
     * 创建随机字符串
     *
     * @param length 字符串长度
     * @return 随机字符串
     */
    private String createRandomString(int length) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            // Each character is a letter or a digit with equal chance. Letters start at 'A' (65)
            // or 'a' (97) plus 0 to 25, and digits start at '0' (48) plus 0 to 9.
            if (GameManager.getRandom().nextBoolean()) {
                // 生成字母
                int ascii = GameManager.getRandom().nextBoolean() ? 65 : 97; // 随机选择大小写
                result[i] = (char) (ascii + GameManager.getRandom().nextInt(26));
            } else {
                // 生成数字
                result[i] = (char) (48 + GameManager.getRandom().nextInt(10));
            }
        }
        return new String(result);
    }

    /**
     * 将字符串中的数字转换为中文数字
     *
     * @param text 原始文本
     * @return 转换后的文本
     */
    private String replaceWithChineseNumbers(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                // Only ASCII digits change, so "a3B7" becomes "a叁B柒"; letters stay, and players
                // still type the ASCII form.
                chars[i] = CHINESE_NUMBERS[chars[i] - '0'];
            }
        }
        return new String(chars);
    }

    /**
     * 将字符串中的数字转换为全角数字
     *
     * @param text 原始文本
     * @return 转换后的文本
     */
    private String replaceWithFullwidthNumbers(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                // Same mapping into full-width digits, so "a3B7" becomes "a３B７".
                chars[i] = FULLWIDTH_NUMBERS[chars[i] - '0'];
            }
        }
        return new String(chars);
    }

    /**
     * 发送游戏消息
     *
     * @param randomString 随机字符串
     */
    private void sendGameMessage(String randomString) {
        RandomMoneyChat plugin = RandomMoneyChat.getInstance();

        ConfigManager.DisplayMode displayMode = plugin.getConfigManager().getDisplayMode();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("string", randomString);

        // Every mode leaves the stored answer unchanged; only the broadcast text differs.
        switch (displayMode) {
            case NORMAL:
                // 普通模式
                Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("game.start-message", placeholders));
                break;
            case CHINESE_NUMBER:
                // 中文数字模式
                String chineseString = replaceWithChineseNumbers(randomString);
                placeholders.put("string", chineseString);
                Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("game.start-message", placeholders));
                break;
            case FULLWIDTH_NUMBER:
                // 全角数字模式
                String fullwidthString = replaceWithFullwidthNumbers(randomString);
                placeholders.put("string", fullwidthString);
                Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("game.start-message", placeholders));
                break;
            case HOVER_DISPLAY:
                // 悬停显示模式
                String message = plugin.getLanguageManager().getMessage("game.hover-message");
                String hoverText = plugin.getLanguageManager().getMessage("game.hover-text", "string", randomString);
                String displayText = plugin.getLanguageManager().getMessage("game.hover-placeholder");
                // The answer appears only in the hover text, attached where displayText replaces
                // the "{hover}" marker in the message.
                IBungee.sendPartShowMessage(null, message, "{hover}", displayText, hoverText);
                break;
            default:
                // The answer is already set and the countdown starts afterwards, so an unknown
                // mode still leaves the round open with no announcement.
                plugin.sendError(plugin.getLanguageManager().getMessage("error.invalid-display-mode"));
                break;
        }
    }
}

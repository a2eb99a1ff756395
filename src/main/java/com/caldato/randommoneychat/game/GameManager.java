/*
 * Keeps the state of one chat-answer round (the answer, who has already won, and whether the round
 * is open) and schedules rounds through IScheduler. GameTask opens a round by clearing gameEnded
 * and setting the answer. ChatListener reads that state and adds winners to participants while
 * holding the set's lock. endGame, reached from the last winner or from the countdown timeout,
 * closes the round, cancels the countdown and schedules the next GameTask.
 */
package com.caldato.randommoneychat.game;

import com.caldato.randommoneychat.RandomMoneyChat;
import com.caldato.randommoneychat.task.GameTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 游戏管理器类
 * 负责管理游戏状态和定时任务
 */
public class GameManager {
    private final RandomMoneyChat plugin;
    /**
     * An empty string means no answer is open, and ChatListener ignores chat while it is empty.
     */
    private volatile String currentAnswer;
    private final Set<UUID> participants;
    /**
     * Starts true, so nothing counts as an answer before the first round opens.
     */
    private final AtomicBoolean gameEnded;
    private volatile IScheduler.Task currentGameTask;
    private volatile IScheduler.Task currentCountdownTask;
    private static final Random RANDOM = new Random();

    /**
     * 构造函数，初始化游戏管理器
     *
     * @param plugin 插件实例
     */
    public GameManager(RandomMoneyChat plugin) {
        this.plugin = plugin;
        this.participants = new HashSet<>();
        this.currentAnswer = "";
        this.gameEnded = new AtomicBoolean(true);
    }

    /**
     * 安排游戏开始
     * 首次游戏在配置的启动延迟后开始
     */
    public void scheduleFirstGame() {
        // The config value is in seconds and is multiplied by 20 to get server ticks.
        long startDelay = plugin.getConfigManager().getStartServerDelay() * 20L;
        currentGameTask = IScheduler.runGlobalLater(plugin, new GameTask(), startDelay);
    }

    /**
     * 安排下一轮游戏
     */
    public void scheduleNextGame() {
        int delay = plugin.getConfigManager().getMinIntervalTime();
        // For min 30 and max 60 the range is 30, and nextInt(31) adds 0 to 30, giving 30 to 60
        // seconds; if max is not above min, the delay is just min.
        int timeRange = plugin.getConfigManager().getMaxIntervalTime() - plugin.getConfigManager().getMinIntervalTime();
        if (timeRange > 0) {
            delay += RANDOM.nextInt(timeRange + 1);
        }

        if (plugin.getConfigManager().isShowNextGameHint()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("time", String.valueOf(delay));
            Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("game.next-game-hint", placeholders));
        }

        currentGameTask = IScheduler.runGlobalLater(plugin, new GameTask(), delay * 20L);
    }

    /**
     * 结束当前游戏
     * 重置游戏状态并安排下一轮
     */
    public void endGame() {
        // Only the first caller flips false to true and goes on, so a timeout and a final winner
        // arriving together schedule only one next round.
        if (!gameEnded.compareAndSet(false, true)) {
            return; // 游戏已经结束，避免重复调用
        }
        currentAnswer = "";
        // Locks on the set itself, the same monitor that ChatListener and GameTask use.
        synchronized (participants) {
            participants.clear();
        }
        if (currentCountdownTask != null) {
            // Stops the per-second countdown so it cannot fire a timeout for the round that just
            // closed.
            currentCountdownTask.cancel();
            currentCountdownTask = null;
        }
        // 无论倒计时开关如何，都应该安排下一轮游戏
        scheduleNextGame();
    }

    /**
     * 关闭游戏管理器
     */
    public void shutdown() {
        // Cancels whichever pending round and countdown tasks exist, and schedules nothing new.
        if (currentGameTask != null) {
            currentGameTask.cancel();
        }
        if (currentCountdownTask != null) {
            currentCountdownTask.cancel();
        }
        currentAnswer = "";
        synchronized (participants) {
            participants.clear();
        }
    }

    /**
     * 获取随机数生成器
     */
    public static Random getRandom() {
        return RANDOM;
    }

    /**
     * 获取当前游戏答案
     *
     * @return 当前答案
     */
    public String getCurrentAnswer() {
        return currentAnswer;
    }

    /**
     * 设置当前游戏答案
     *
     * @param currentAnswer 游戏答案
     */
    public void setCurrentAnswer(String currentAnswer) {
        this.currentAnswer = currentAnswer;
    }

    /**
     * 获取参与玩家集合
     *
     * @return 参与玩家UUID集合
     */
    public Set<UUID> getParticipants() {
        // Returns the live set, not a copy, so callers synchronize on it before reading or
        // changing it.
        return participants;
    }

    /**
     * 检查游戏是否已结束
     *
     * @return 如果游戏已结束返回true，否则返回false
     */
    public boolean isGameEnded() {
        return gameEnded.get();
    }

    /**
     * 设置游戏结束状态
     *
     * @param ended 是否结束
     */
    public void setGameEnded(boolean ended) {
        gameEnded.set(ended);
    }

    /**
     * 获取当前倒计时任务
     *
     * @return 倒计时任务
     */
    public IScheduler.Task getCurrentCountdownTask() {
        return currentCountdownTask;
    }

    /**
     * 设置当前倒计时任务
     *
     * @param currentCountdownTask 倒计时任务
     */
    public void setCurrentCountdownTask(IScheduler.Task currentCountdownTask) {
        this.currentCountdownTask = currentCountdownTask;
    }
}

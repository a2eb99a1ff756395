/*
 * Counts the seconds of an open round on a repeating timer and ends the round once the configured
 * countdown is reached. It stops itself whenever the round is already over.
 */
package com.caldato.randommoneychat.task;

import com.caldato.randommoneychat.RandomMoneyChat;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 倒计时任务类
 * 负责处理游戏倒计时和超时结束
 */
public class CountdownTask implements Consumer<IScheduler.Task> {

    /**
     * Number of runs so far; with the one-second timer from GameTask it counts elapsed seconds.
     */
    private int elapsedTime;

    public CountdownTask() {
        elapsedTime = 0;
    }


    @Override
    public void accept(IScheduler.Task task) {
        RandomMoneyChat plugin = RandomMoneyChat.getInstance();
        // 检查游戏是否已结束，如果是则直接取消任务
        if (plugin.getGameManager().isGameEnded()) {
            // A round already closed by the last winner leaves nothing to time out, so the timer
            // stops.
            task.cancel();
            return;
        }

        elapsedTime++;

        // With a countdown of 30, the 30th run times out.
        if (elapsedTime >= plugin.getConfigManager().getCountdownTime()) {
            if (!plugin.getGameManager().isGameEnded()) {
                handleTimeout();
            }
            task.cancel();
        }
    }

    /**
     * 处理超时逻辑
     * 广播超时消息并结束游戏
     */
    private void handleTimeout() {
        RandomMoneyChat plugin = RandomMoneyChat.getInstance();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("time", String.valueOf(plugin.getConfigManager().getCountdownTime()));
        Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("game.timeout-message", placeholders));
        // endGame cancels this task through GameManager and schedules the next round.
        plugin.getGameManager().endGame();
    }
}

/*
 * Maps a status label to a color int by exact string match, for display.
 */
package com.braderel.douyaorg.utils

import android.graphics.Color

class BusinessUtil{
    companion object {
        fun getRewardStatusColor(status: String): Int {
            // Several labels share one hex value; any label not listed falls to the else branch,
            // whose value differs from the "被驳回" entry only in letter case, so it parses to the
            // same color.
            return Color.parseColor(
                when (status) {
                    "竞标未开始" -> "#BCBCBC"
                    "落标" -> "#BCBCBC"
                    "实施中" -> "#38D989"
                    "已中标" -> "#38D989"
                    "已取消" -> "#BCBCBC"
                    "已弃标" -> "#BCBCBC"
                    "已投标" -> "#FFAC4E"
                    "待开标" -> "#F7CF62"
                    "竞标中" -> "#FFAC4E"
                    "被驳回" -> "#FF6969"
                    "验收中" -> "#FF6969"
                    "执行失败" -> "#FF6969"
                    "执行成功" -> "#FF6969"
                    "竞标结束" -> "#F7CF62"
                    "实施准备中" -> "#38D989"
                    "已取消实施" -> "#BCBCBC"
                    "待平台处理" -> "#F7CF62"
                    else -> "#ff6969"
                }
            )
        }
    }
}
